// Stand-in for the Appboy (Braze) SDK (not served here); for tests and the example only.
package com.appboy.models.outgoing;

public class AttributionData {
    private final String network;
    private final String campaign;
    private final String adGroup;
    private final String creative;

    public AttributionData(String network, String campaign, String adGroup, String creative) {
        this.network = network;
        this.campaign = campaign;
        this.adGroup = adGroup;
        this.creative = creative;
    }

    public String getNetwork() {
        return network;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getAdGroup() {
        return adGroup;
    }

    public String getCreative() {
        return creative;
    }

    @Override
    public String toString() {
        return "AttributionData{network=" + network + ", campaign=" + campaign
                + ", adGroup=" + adGroup + ", creative=" + creative + "}";
    }
}
