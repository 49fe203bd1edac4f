import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Музыка и звуки (MMAPI): id 0 - музыка меню, 8 - уровень пройден; файлы "/<id>.mid"
 */
public final class SoundPlayer {
    private static boolean playing = false; //играет зацикленная музыка
    private Player player;

    public void play(int id, boolean loop) {
        stop();
        playing = loop;
        try {
            InputStream in = getClass().getResourceAsStream("/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            //нет звукового устройства - музыка считается играющей до stop()
            System.out.println("sound " + id + " not played: " + e);
        }
    }

    public void stop() {
        playing = false;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static boolean isPlaying() {
        return playing;
    }
}
