import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game on a plain JVM. UiForm reads its form through the call that the emulator
 * rewrites, so the form is read here through UiForm's own readers; record stores live in memory.
 */
final class GameTestSupport {

    static void start() throws Exception {
        final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? records : null;
                    }
                }));
        KeyInput.clear();
        GameData.init();
        DataInputStream in = GameData.openStream("uiform_1.bin");
        for (String reader : new String[] {"readStrings", "readCells"}) {
            Method m = UiForm.class.getDeclaredMethod(reader, DataInputStream.class);
            m.setAccessible(true);
            m.invoke(null, in);
        }
    }

    // From the title: new game, in play.
    static PlayerCharacter newGame() throws Exception {
        start();
        tap(16384);
        return GameData.player;
    }

    static void frame() {
        GameData.update();
        KeyInput.endFrame();
    }

    // Pressed and released inside one frame.
    static void tap(int key) {
        KeyInput.keyPressed(key);
        KeyInput.keyReleased(key);
        frame();
    }

    // Held down for the given frames, released in the last.
    static void hold(int key, int frames) {
        KeyInput.keyPressed(key);
        for (int i = 1; i < frames; i++) {
            frame();
        }
        KeyInput.keyReleased(key);
        frame();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }
}
