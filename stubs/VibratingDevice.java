import org.microemu.EmulatorContext;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Stand-in for the phone's vibrator and sound mixer, which MicroEmulator's own device lacks.
 * Select it with MicroEmulator's option "--device VibratingDevice" (in place of
 * "--resizableDevice 240 320"): it is the emulator's resizable Swing device with a 240x320 screen,
 * except that it reports a vibrator, printing each pulse with its duration, and reports the MMAPI
 * property supports.mixing as true.
 */
public class VibratingDevice extends J2SEDevice {
    public void init(EmulatorContext context) {
        init(context, RESIZABLE_LOCATION);
        ((DeviceDisplayImpl) getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        getSystemProperties().put("supports.mixing", "true");
    }

    public boolean vibrate(int duration) {
        if (duration > 0) {
            System.out.println("vibrate " + duration + " ms");
        }
        return true;
    }
}
