package pak.PMPiaggio.v2;

import pak.PMPiaggio.WorkerActivity;

/**
 * The start screen that MotorizeActivity opens: the worker screen (activity_splash), which builds
 * the shared state, feeds the phone's sensors and connects the vehicle's unit.
 */
public class SplashActivity extends WorkerActivity {
}
