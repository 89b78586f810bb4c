package example;

import android.app.Application;

import io.jalvato.JalvaTo;
import io.jalvato.integration.AppboyIntegrator;

/** The app: starts the SDK when it starts. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JalvaTo.init(this, "exampleapp", "example-token");
        // From here on, this integrator gets the attribution each time the server answers it.
        JalvaTo.turnOnIntegration(new AppboyIntegrator());
    }
}
