/*
 * Works through a loading script one command per frame. Each update reads the next word of
 * loader.screenBuf at loader.clipY and loads the image, data file or sound paths it names into the
 * loader's arrays. It then counts the command in loadTotal and repaints, while a zero word or a
 * missing buffer clears screenBuf and only repaints. Each command gets up to five attempts, and
 * paint shows a splash image for the first 20 paints before handing drawing to the loader.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LoadingScene extends Scene {
    /**
     * Scratch space for the 20-byte blocks the readers skip.
     */
    private byte[] buffer = new byte[20];
    private Game loader;

    /**
     * Counts down once per paint; being static, it is not reset for a new LoadingScene.
     */
    public static int splashFramesLeft = 20;

    /**
     * Indexed by the image id of a load command; 25 to 28 are the map images picked from
     * tileSet.
     */
    private static String[] imageNames = {
        "effect1", "effect2", "en00", "en01", "en02", "en03",
        "en04", "en05", "en06", "en07", "en08", "en09",
        "en10", "en11", "en12", "fcp00", "lady_mainte00",
        "obj", "playerdata00", "playerdata01", "maken_buki",
        "omake00", "OPED", "TFI00", "title",
        "128fmap00", "128fmap01", "128fmap02", "128fmap03"
    };

    /**
     * Turned into resource paths by command 5; indices 11 and 12 share one name, as do 15 and 16.
     */
    private static String[] midiNames = {
        "SE01", "SE02", "SE03", "SE04", "SE05", "SE06",
        "SE07", "SE08", "SE09", "SE10", "BGM01", "BGM02",
        "BGM02", "BGM03", "BGM04", "BGM05", "BGM05", "BGM06"
    };

    /**
     * screen is set by GameScreen.run before load is called.
     */
    public final void load() {
        loader = new Game();
        loader.attach(screen);
    }

    public final void update() {
        loader.update();
        int commandWord;
        // Short-circuits on a null buffer, so clipY only advances when a word is read; a zero word
        // is consumed too.
        if (loader.screenBuf != null && (commandWord = loader.screenBuf[loader.clipY++]) != 0) {
            InputStream stream = null;
            boolean hadError = false;
            int retries = 5;

            while (retries-- > 0) {
                hadError = false;
                // Bits 12 and up pick the command; a value with no case here counts as loaded
                // without doing anything.
                switch (commandWord >> 12) {
                    case 0:
                    case 14:
                    case 15: {
                        // Load image command
                        int slot = (commandWord >> 8) & 15;
                        int imageId = commandWord & 127;
                        switch (commandWord >> 12 & 15) {
                            case 14:
                                // Command 14 looks the id up in loader.choices; a negative result
                                // skips loading but still counts as done.
                                imageId = loader.choices[imageId];
                                break;
                            case 15:
                                // Command 15 picks a map image: tileSet 2 gives id 27,
                                // "128fmap02".
                                imageId = loader.tileSet + 25;
                                break;
                        }
                        // An image already in the slot is kept; otherwise the old one is released
                        // and collected before the new one is created.
                        if (imageId >= 0 && loader.imageIds[slot] != imageId) {
                            loader.images[slot] = null;
                            System.gc();
                            try {
                                loader.images[slot] = Image.createImage("/" + imageNames[imageId] + ".png");
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception ignored) {
                                }
                                hadError = true;
                            }
                            if (!hadError) {
                                // The id is recorded only on success, so a failed slot is tried
                                // again on the next attempt and on the next matching command.
                                loader.imageIds[slot] = imageId;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Weapon.bin
                        try {
                            // Load names from TextTable
                            for (int i = 132; i < 184; i++) {
                                // Names go to every fourth entry: text 132 to index 0, 133 to 4,
                                // and so on up to 183 to 204.
                                loader.nameTable[(i - 132) << 2] = TextTable.getPrimary(i);
                            }
                            stream = getClass().getResourceAsStream("/Weapon.bin");
                            // Each of the 52 records takes 108 bytes: 20 skipped, 26 single bytes,
                            // a two-byte value, then 60 skipped; they fill 27 shorts per weapon.
                            for (int i = 0; i < 52; i++) {
                                stream.read(buffer);
                                for (int j = 0; j < 26; j++) {
                                    loader.weaponData[i * 27 + j] = (short) stream.read();
                                }
                                // Low byte first, since Java evaluates the left read first: bytes
                                // 0x34 then 0x12 give 0x1234.
                                loader.weaponData[i * 27 + 26] = (short) (stream.read() + (stream.read() << 8));
                                for (int j = 0; j < 3; j++) {
                                    stream.read(buffer);
                                }
                            }
                        } catch (Exception e) {
                            // showError never returns, so a failing data file stops the game
                            // thread here rather than being retried.
                            GameScreen.showError("Weapon.bin", e);
                            try {
                                Thread.sleep(100L);
                            } catch (Exception ignored) {
                            }
                            hadError = true;
                        }
                        break;
                    }
                    case 2: {
                        // Script.bin
                        try {
                            stream = getClass().getResourceAsStream("/Script.bin");
                            // InputStream.read fills at most scriptBytes.length bytes in this one
                            // call.
                            stream.read(loader.scriptBytes);
                        } catch (Exception e) {
                            GameScreen.showError("Script.bin", e);
                            try {
                                Thread.sleep(100L);
                            } catch (Exception ignored) {
                            }
                            hadError = true;
                        }
                        break;
                    }
                    case 3: {
                        // Binary.bin
                        try {
                            stream = getClass().getResourceAsStream("/Binary.bin");
                            stream.read(loader.packedData);
                        } catch (Exception e) {
                            GameScreen.showError("Binary.bin", e);
                            try {
                                Thread.sleep(100L);
                            } catch (Exception ignored) {
                            }
                            hadError = true;
                        }
                        break;
                    }
                    case 4: {
                        // Enemy.bin
                        try {
                            // Load names from TextTable (indices 184-283)
                            for (int i = 184; i < 284; i++) {
                                loader.enemyNames[i - 184] = TextTable.getPrimary(i);
                            }
                            stream = getClass().getResourceAsStream("/Enemy.bin");
                            // 100 records of 44 bytes: 20 skipped, a two-byte low-first value in
                            // slot i*23, then 22 single bytes in the next slots.
                            for (int i = 0; i < 100; i++) {
                                stream.read(buffer);
                                loader.scriptData[i * 23] = (short) (stream.read() + (stream.read() << 8));
                                for (int j = 0; j < 22; j++) {
                                    loader.scriptData[i * 23 + j + 1] = (short) stream.read();
                                }
                            }
                        } catch (Exception e) {
                            GameScreen.showError("Enemy.bin", e);
                            try {
                                Thread.sleep(100L);
                            } catch (Exception ignored) {
                            }
                            hadError = true;
                        }
                        break;
                    }
                    case 5: {
                        // Build MIDI file paths
                        try {
                            for (int i = 0; i < 18; i++) {
                                // e.g. index 10 becomes "/BGM01.mid".
                                loader.menuTexts[i] = "/" + midiNames[i] + ".mid";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                Thread.sleep(100L);
                            } catch (Exception ignored) {
                            }
                            hadError = true;
                        }
                        break;
                    }
                }

                // Success counts the command and ends the retry loop by zeroing retries.
                if (!hadError) {
                    loader.loadTotal++;
                    retries = 0;
                }

                // Closed after every attempt, so a retry opens a fresh stream.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                    stream = null;
                }
            }

            // All five attempts failed; showError does not return.
            if (hadError) {
                GameScreen.setPaused(false);
                GameScreen.showError("fuck", null);
            }

            loader.setRedraw(1);
            screen.refresh();
        } else {
            loader.screenBuf = null;
            screen.refresh();
        }
    }

    public final void paint(Graphics g) {
        // The splash is decoded anew, and the thread sleeps 20 ms, on every one of these paints.
        if (splashFramesLeft > 0) {
            // Show splash screen
            g.setClip(0, 0, 240, 240);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 240);
            try {
                Image splash = Image.createImage("/splash.png");
                g.drawImage(splash, 120, 120, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception ignored) {
            }
            splashFramesLeft--;
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loader.paint(g);
        }
    }
}
