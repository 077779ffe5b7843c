import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends Canvas implements Runnable {
    GameMIDlet game;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * 1: loading
     * 2: splash
     * 3: main menu
     * 4: race
     * 5: mode
     * 6: rounds
     * 7: stage
     * 8: difficulty
     * 9: pause
     * 10: continue
     * 11: help
     * 12: about
     */
    private byte screen = 2;

    /** The selected line of a menu. */
    byte cursor = 0;

    boolean twoPlayer = false;
    boolean fiveRounds = false;
    /** 0 to 3 */
    byte stage = 0;
    /** Set once the images are loaded, so that the loading screen starts the match at once. */
    boolean restart = false;
    boolean started = false;
    /** Loading step of the loading screen. */
    byte loadingStep = 0;
    byte p1Wins = 0;
    byte p2Wins = 0;

    /**
     * The key pressed since the last paint: 14 centre, 15 up, 16 down, 17 left soft key, 18 right
     * soft key, 19 the 5 key. 0 is none.
     */
    byte lastKey = 0;
    /** Keys held down, one bit per key code. */
    private int heldKeys = 0;
    private int pressY;

    GameScreen(GameMIDlet midlet) {
        game = midlet;
        setFullScreenMode(true);
    }

    /**
     * The game loop: one paint a frame, 20 frames a second.
     */
    public void run() {
        while (true) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    byte getScreen() {
        return screen;
    }

    void setScreen(byte newScreen) {
        screen = newScreen;
        // A key still held from the last screen does not count on the next one, so the key that
        // leaves a menu does not brake.
        heldKeys = 0;
    }

    void tick() {
        game.frameCount++;
    }

    boolean isKeyHit(byte key) {
        return lastKey == key;
    }

    /**
     * @return Whether the key is held, or was pressed since the last paint.
     */
    boolean isKeyDown(byte key) {
        return lastKey == key || (heldKeys & 1 << key) != 0;
    }

    protected void keyPressed(int keyCode) {
        lastKey = toKey(keyCode);
        heldKeys |= 1 << lastKey;
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~(1 << toKey(keyCode));
    }

    private byte toKey(int keyCode) {
        switch (keyCode) {
            case -6:
                return 17;
            case -7:
                return 18;
            case KEY_NUM5:
                return 19;
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 14;
            case UP:
                return 15;
            case DOWN:
                return 16;
        }
        return 0;
    }

    protected void pointerPressed(int x, int y) {
        if (screen == 4) {
            pressY = y;
            game.pressed = true;
        }
    }

    /**
     * Turns the waiting pointer press into the brake key of the lane touched.
     */
    void handlePress() {
        // The lanes meet in the middle of the dashboard, at y 24 + 136.
        if (twoPlayer && pressY >= 160) {
            lastKey = 17;
        } else {
            lastKey = 14;
        }
        game.pressed = false;
    }

    void drawSplash(Graphics g) {
        tick();
        // The splash leaves after 40 frames or on any key.
        if (game.frameCount > 40) {
            setScreen((byte) 3);
        }
        drawText(g, new String[] {game.getAppProperty("MIDlet-Name")});
    }

    void drawMenu(Graphics g) {
        switch (drawLines(g, new String[] {"开始游戏", "游戏帮助", "关于游戏", "退出游戏"})) {
            case 0:
                setScreen((byte) 5);
                break;
            case 1:
                setScreen((byte) 11);
                break;
            case 2:
                setScreen((byte) 12);
                break;
            case 3:
                game.notifyDestroyed();
        }
    }

    void drawModeSelect(Graphics g) {
        int chosen = drawLines(g, new String[] {"单人游戏", "双人游戏"});
        if (chosen >= 0) {
            twoPlayer = chosen == 1;
            setScreen((byte) 6);
        }
    }

    void drawRoundsSelect(Graphics g) {
        int chosen = drawLines(g, new String[] {"三局两胜制", "五局三胜制"});
        if (chosen >= 0) {
            fiveRounds = chosen == 1;
            setScreen((byte) 7);
        }
    }

    void drawStageSelect(Graphics g) {
        int chosen = drawLines(g, new String[] {"赛道1", "赛道2", "赛道3", "赛道4"});
        if (chosen >= 0) {
            stage = (byte) chosen;
            // A new match from the menu starts with both win counts cleared.
            p1Wins = 0;
            p2Wins = 0;
            setScreen((byte) 1);
        }
    }

    void drawDifficultySelect(Graphics g) {
        int chosen = drawLines(g, new String[] {"简单", "普通", "困难"});
        if (chosen >= 0) {
            // Read by startRound, so it counts from the next round.
            game.difficulty = (byte) chosen;
            setScreen((byte) 4);
        }
    }

    void drawPauseMenu(Graphics g) {
        switch (drawLines(g, new String[] {"继续游戏", "难度选择", "返回菜单"})) {
            case 0:
                setScreen((byte) 4);
                break;
            case 1:
                setScreen((byte) 8);
                break;
            case 2:
                setScreen((byte) 3);
        }
    }

    void drawHelp(Graphics g) {
        drawText(g, new String[] {"看准路上的标记刹车", "停得离终点越近越好", "冲过终点就会撞车",
                "玩家1 按中键或5键刹车", "玩家2 按左软键刹车", "右软键暂停"});
    }

    void drawAbout(Graphics g) {
        drawText(g, new String[] {game.getAppProperty("MIDlet-Name"),
                "版本 " + game.getAppProperty("MIDlet-Version")});
    }

    /**
     * Draws the lines of a menu on a black ground, the selected one in white. Up and down move the
     * cursor; 14, 19 or 17 choose.
     *
     * @return The line chosen, or -1.
     */
    private int drawLines(Graphics g, String[] lines) {
        if (isKeyHit((byte) 15)) {
            cursor = (byte) ((cursor + lines.length - 1) % lines.length);
        } else if (isKeyHit((byte) 16)) {
            cursor = (byte) ((cursor + 1) % lines.length);
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < lines.length; i++) {
            g.setColor(i == cursor ? 16777215 : 6710886);
            g.drawString(lines[i], 120, 100 + i * 30, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(16777215);
        g.drawString("确定", 0, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        if (isKeyHit((byte) 14) || isKeyHit((byte) 19) || isKeyHit((byte) 17)) {
            int chosen = cursor;
            cursor = 0;
            return chosen;
        }
        return -1;
    }

    /**
     * Draws lines of text on a black ground. Any key returns to the main menu.
     */
    private void drawText(Graphics g, String[] lines) {
        if (lastKey != 0) {
            setScreen((byte) 3);
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 120, 100 + i * 30, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
