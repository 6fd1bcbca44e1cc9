import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game on a plain JVM. UiForm reads its form through the call that the emulator
 * rewrites, so the form is read here through UiForm's own readers; record stores live in memory.
 */
final class GameTestSupport {

    // kept across starts, like the phone's record stores
    private static final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
    // while set, the phone has no record stores and every write fails
    static boolean recordsFail;

    static void start() throws Exception {
        // Every emulator call returns null except getRecordStoreManager, which gives the shared
        // memory stores unless recordsFail is set.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") && !recordsFail ? records : null;
                    }
                }));
        // Statics outlive a test, so keys, the menu and its state stack are reset here until the
        // stack top is -1.
        KeyInput.clear();
        GameMenu.active = false;
        while (((Integer) menu("stackTop")).intValue() >= 0) {
            GameMenu.popState();
        }
        GameMenu.initCursor((byte[]) menu("menuState"), 4, 1);
        GameData.init();
        // Readers run in this order on one stream.
        DataInputStream in = GameData.openStream("uiform_1.bin");
        for (String reader : new String[] {"readStrings", "readCells"}) {
            Method m = UiForm.class.getDeclaredMethod(reader, DataInputStream.class);
            m.setAccessible(true);
            m.invoke(null, in);
        }
    }

    static void clearRecords() {
        records.deleteStores();
    }

    // From the title: new game, in play.
    static PlayerCharacter newGame() throws Exception {
        start();
        // Fire on the title starts a new game.
        tap(16384);
        return GameData.player;
    }

    static void frame() {
        // update runs before endFrame, so keys latched since the last frame are seen now.
        GameData.update();
        KeyInput.endFrame();
    }

    // Pressed and released inside one frame.
    static void tap(int key) {
        // Both bits are set before the frame, and endFrame keeps the press until then.
        KeyInput.keyPressed(key);
        KeyInput.keyReleased(key);
        frame();
    }

    // Held down for the given frames, released in the last.
    static void hold(int key, int frames) {
        // Held through frames - 1 frames and released in the last, so 1 acts as a tap.
        KeyInput.keyPressed(key);
        for (int i = 1; i < frames; i++) {
            frame();
        }
        KeyInput.keyReleased(key);
        frame();
    }

    // A 240x320 image to paint on, on the emulator's desktop device without a window.
    static Image screen() throws Exception {
        // The device is made once per JVM and reused.
        if (DeviceFactory.getDevice() == null) {
            EmulatorContext context = new EmulatorContext() {
                private DisplayComponent component = new NoUiDisplayComponent();
                private InputMethod input = new J2SEInputMethod();
                private DeviceDisplay display = new J2SEDeviceDisplay(this);
                private FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return component;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return GameTestSupport.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, GameTestSupport.class.getClassLoader(),
                    "org/microemu/device/resizable/device.xml", J2SEDevice.class));
        }
        return Image.createImage(240, 320);
    }

    // From play, the right soft key opens page 9; fire on its choice.
    static void menuChoice(int choice) throws Exception {
        tap(8192);
        // Cursor reset after the page opens, so choice counts from the top.
        GameMenu.initCursor((byte[]) menu("menuState"), 4, 1);
        for (int i = 0; i < choice; i++) {
            tap(2);
        }
        tap(16384);
    }

    // A private static of GameMenu, such as its page or a notice flag.
    static Object menu(String name) throws Exception {
        Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }
}
