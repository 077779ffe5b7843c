/*
 * Runs a two-lane braking race drawn on a 240×320 canvas. paint dispatches on the current screen,
 * and the race screen is drawn 24 px lower through a translate. The loading screen loads assets
 * one step per frame and then starts a round. startRound randomises the racers and the scenery,
 * marks a brake zone on each road, picks the computer's stop line, and loads the stage images. The
 * race then runs through the states 3 (countdown, advanced by drawDashboard), 1 (racing, where
 * each car may brake once), 2 (round result), and then either 3 again or 4 (match over), which
 * leads to the continue screen. Most values are shared through fields: state, the braked flags,
 * the markers, roadLayout, and the game object's distances, roundResults and finishedCars.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends GameScreen {
    /**
     * Indexed by car (0 or 1) and then by model (0..3). The model index comes from
     * racers[car].model, and loadAssets step 3 fills all eight sprites.
     */
    Sprite[][] cars = new Sprite[2][4];
    /**
     * Same shape as cars. Holds single-frame sprites, drawn when a racer's mode is 2.
     */
    Sprite[][] brokenCars = new Sprite[2][4];

    Image dashboardImage;
    
    /**
     * Entries 0 and 1 are the dashboard backgrounds. Entries 2..4 are the red, yellow and green
     * lights, drawn with frame indices 0..2.
     */
    Sprite[] signals = new Sprite[5];

    /**
     * Replaced in loadRoadImages by 3 images (stages 0 and 3) or 4 images (stages 1 and 2). The
     * values in sceneryLayout index this array.
     */
    Image[] scenery = new Image[3];
    Image backdrop;
    Image panelImage;
    Sprite fire;
    
    /**
     * Entry 0 is the stage road, reloaded each round. Entries 1 and 2 are loaded once and used as
     * the brake-marker tile and the final tile.
     */
    Image[] roads = new Image[3];
    Image player1Icon;
    Image player2Icon;
    Image[] resultImages = new Image[3];
    Image[] playerLabels = new Image[3];

    /**
     * Tile index of the brake marker in lane 0. drawDashboard also uses it as a pixel offset on
     * the mini track.
     */
    byte marker0;
    byte marker1;
    /**
     * One entry per 36 px scenery tile, 1404 px in all. In stages 1 and 2 only some entries are
     * written, so the rest keep earlier values (0 on first use).
     */
    byte[] sceneryLayout = new byte[39];

    /**
     * One entry per 16 px road tile for each lane, 1440 px in all. Each value indexes roads.
     */
    byte[][] roadLayout = new byte[2][90];
    Racer[] racers = new Racer[2];

    /**
     * Set when a car brakes. The racing state allows one brake per round, and drawCars switches to
     * the flame drawing once this is set.
     */
    boolean car0Braked = false;
    boolean car1Braked = false;

    /**
     * In position units of 1/100 px, the same units as Racer.position.
     */
    int stopLine;

    /**
     * Counts countdown frames. Each light takes 9 frames, and racing starts at 27.
     */
    int signalTicks = 0;
    byte resultTimer = 0;
    byte endTimer = 0;

    /**
     * Set per stage in loadRoadImages and added to top speed when the brake markers are placed.
     */
    int roadOffset = 0;

    boolean matchOver = false;
    /**
     * 2 for best of three, 3 for best of five.
     */
    byte winsNeeded = 0;

    /**
     * 1: racing
     * 2: round result
     * 3: start signal countdown
     * 4: match over
     */
    byte state = 0;

    public RaceCanvas(GameMIDlet midlet) {
        super(midlet);
    }

    /**
     * Paints the game screen.
     * 
     * @param g The graphics context to paint on.
     */
    public final void paint(Graphics g) {
        // The clip is set to the full screen each frame because the race drawing leaves narrower
        // clips behind.
        try {
            g.setFont(font);
            g.setClip(0, 0, 240, 320);
            switch (getScreen()) {
                case 1:
                    drawLoading(g);
                    break;
                case 2:
                    drawSplash(g);
                    break;
                case 3:
                    drawMenu(g);
                    break;
                case 4:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 24);
                    g.translate(0, 24);
                    updateGame(g);
                    g.translate(0, -24);
                    break;
                case 5:
                    drawModeSelect(g);
                    break;
                case 6:
                    drawRoundsSelect(g);
                    break;
                case 7:
                    drawStageSelect(g);
                    break;
                case 8:
                    drawDifficultySelect(g);
                    break;
                case 9:
                    drawPauseMenu(g);
                    break;
                case 10:
                    drawContinue(g);
                    break;
                case 11:
                    drawHelp(g);
                    break;
                case 12:
                    drawAbout(g);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so each key press is seen by one frame only.
            lastKey = 0;
        }
    }
    

    /**
     * Resets one round. Any order change here matters: racers must exist before the markers and
     * stopLine are computed, and stage must already be chosen.
     */
    private void startRound() {
        matchOver = false;
        if (fiveRounds) {
            winsNeeded = 3;
        } else {
            winsNeeded = 2;
        }

        // Safe before the racers are rebuilt, because state 3 only resets signalTicks.
        setState((byte) 3);

        racers[0] = new Racer(50, 74, game.random() % 4);
        racers[1] = new Racer(50, 225, game.random() % 4);

        // Scroll offset in pixels for each lane, read by drawRoad, drawCars and drawDashboard.
        game.distances[0] = 0;
        game.distances[1] = 0;

        // Stages 0 and 3 fill every tile with 0..2. Stage 1 writes only tiles 0, 6, …, 36. Stage 2
        // puts 3 on tiles 0, 8, …, 32 and random values on tiles 3 and 6 of each group of 8. Index
        // 3 needs the 4-image scenery array that loadRoadImages gives stages 1 and 2.
        switch (stage) {
            case 0:
            case 3:
                for (int i = 0; i < sceneryLayout.length; i++) {
                    sceneryLayout[i] = (byte) (game.random() % 3);
                }
                break;

            case 1:
                for (int i = 0; i < sceneryLayout.length; i++) {
                    if (i % 6 == 0) {
                        sceneryLayout[i] = (byte) game.random(1, 3);
                    }
                }
                break;


            case 2:
                for (int i = 0; i < sceneryLayout.length; i++) {
                    if (i % 8 == 0) {
                        sceneryLayout[i] = 3;
                    } else if (i % 8 == 3 || i % 8 == 6) {
                        sceneryLayout[i] = (byte) game.random(1, 2);
                    }
                }
        }

        // A fresh array makes every tile 0, the plain stage road. Tile 89 then gets the final-tile
        // image, index 2.
        roadLayout = new byte[2][90];
        roadLayout[0][89] = (byte) (roads.length - 1);
        roadLayout[1][89] = (byte) (roads.length - 1);
        // roadOffset shifts the effective speed per stage, which moves the marker. Stage 2 adds
        // 100, for example, so the marker moves earlier.
        int speed0 = racers[0].topSpeed + roadOffset;
        int speed1 = racers[1].topSpeed + roadOffset;
        // Index of the tile where braking should start, counted back from tile 89. The term
        // subtracted is speed squared over twice the brake rate, in position units (1/100 px),
        // divided by 1600 (16 px per tile × 100). Example: speed 400 and brakeRate 25 give
        // 160000 / 50 / 1600 = 2, so the marker is tile 88. The quotient must stay at most 89, so
        // the marker is at least 1 and marker - 1 below is a valid index.
        marker0 = (byte) (90 - speed0 * speed0 / (2 * racers[0].brakeRate) / 1600);
        marker1 = (byte) (90 - speed1 * speed1 / (2 * racers[1].brakeRate) / 1600);
        // The marker tile and the tile before it both get roads index 1, so the brake zone is 32
        // px wide.
        roadLayout[0][marker0] = (byte) (roads.length - 2);
        roadLayout[1][marker1] = (byte) (roads.length - 2);
        roadLayout[0][marker0 - 1] = (byte) (roads.length - 2);
        roadLayout[1][marker1 - 1] = (byte) (roads.length - 2);
        car0Braked = false;
        car1Braked = false;
        // Position around which the computer player brakes
        stopLine =
                Racer.ROAD_END - speed1 * speed1 / (2 * racers[1].brakeRate);
        // Shifts the stop line earlier by a random amount. The range is −3000..−500 at difficulty
        // 0, −2700..−1000 at 1, and −2200..−1700 at 2, so harder play stops more consistently.
        // Example: speed 400 and brakeRate 25 give ROAD_END − 3200, and the shift then takes
        // another 500 to 3000 off at difficulty 0. Any other difficulty leaves stopLine unshifted.
        switch (game.difficulty) {
            case 0:
                stopLine += game.random(-3000, -500);
                break;
            case 1:
                stopLine += game.random(-2700, -1000);
                break;
            case 2:
                stopLine += game.random(-2200, -1700);
        }

        // The racing state settles the round once this reaches 2.
        game.finishedCars = 0;
        // Both timers count frames: how long the round result and the match summary stay on
        // screen.
        resultTimer = 40;
        endTimer = 40;
        // Runs last, so the stage images match the stage that the layout above was built for.
        loadRoadImages();
    }

    /**
     * Called once per loading frame with an increasing step. Steps 0–4 load asset groups, and step
     * 12 sets restart so drawLoading starts the game.
     */
    private void loadAssets(int step) {
        switch (step) {
            case 0:
                dashboardImage = game.loadImage("/screen" + ".png");
                panelImage = game.loadImage("/back" + ".png");
                return;
            case 1:
                signals[0] = new Sprite("/screen_left" + ".png", 4, 0, 0);
                signals[1] = new Sprite("/screen_right" + ".png", 4, 0, 0);
                signals[2] = new Sprite("/red" + ".png", 3, 0, 0);
                signals[3] = new Sprite("/yellow" + ".png", 3, 0, 0);
                signals[4] = new Sprite("/green" + ".png", 3, 0, 0);
                player1Icon = game.loadImage("/icon1p" + ".png");
                player2Icon = game.loadImage("/icon2p" + ".png");
                return;

            case 2:
                // resultImages is indexed by the values 0..2 in game.roundResults.
                for (int i = 0; i < 3; ++i) {
                    resultImages[i] = game.loadImage("/result" + i + ".png");
                }

                // Starts at 1 because roads[0] depends on the stage and is loaded in
                // loadRoadImages.
                for (int i = 1; i < 3; ++i) {
                    roads[i] = game.loadImage("/road" + i + ".png");
                }
                break;

            case 3:
                for (int car = 0; car < 2; ++car) {
                    // The name concatenates car and model as digits, so car 1 model 2 reads
                    // "/car12.png". The last two Sprite arguments differ per model, matching the
                    // different sprite sizes.
                    cars[car][0] = new Sprite("/car" + car + 0 + ".png", 4, 33, 32);
                    cars[car][1] = new Sprite("/car" + car + 1 + ".png", 4, 47, 51);
                    cars[car][2] = new Sprite("/car" + car + 2 + ".png", 4, 40, 24);
                    cars[car][3] = new Sprite("/car" + car + 3 + ".png", 4, 40, 35);
                    brokenCars[car][0] = new Sprite("/breakcar" + car + 0 + ".png", 1, 29, 28);
                    brokenCars[car][1] = new Sprite("/breakcar" + car + 1 + ".png", 1, 43, 49);
                    brokenCars[car][2] = new Sprite("/breakcar" + car + 2 + ".png", 1, 35, 25);
                    brokenCars[car][3] = new Sprite("/breakcar" + car + 3 + ".png", 1, 35, 30);
                }
                break;
            case 4:
                playerLabels[0] = game.loadImage("/1p" + ".png");
                playerLabels[1] = game.loadImage("/2p" + ".png");
                playerLabels[2] = game.loadImage("/cpu" + ".png");
                return;
            case 12:
                restart = true;
        }

    }

    /**
     * Drops the previous stage's images before loading the current ones. The references are
     * cleared first, so the old images are no longer held while the new ones load.
     */
    private void loadRoadImages() {
        backdrop = null;
        roads[0] = null;
        fire = null;

        for (int i = 0; i < 3; i++) {
            scenery[i] = null;
        }

        // Stage 3 shares the road, fire and 3-image scenery of stage 0, with road offset 0. Stages
        // 1 and 2 use their own files and a 4-image array.
        switch (stage) {
            case 0:
            case 3:
                roadOffset = 0;
                roads[0] = game.loadImage("/road0" + ".png");
                scenery = new Image[3];
                fire = new Sprite("/fire1" + ".png", 2, 11, 5);
                break;

            case 1:
                roadOffset = -50;
                roads[0] = game.loadImage("/road01" + ".png");
                scenery = new Image[4];
                fire = new Sprite("/fire2" + ".png", 2, 15, 8);
                break;

            case 2:
                roadOffset = 100;
                roads[0] = game.loadImage("/road02" + ".png");
                scenery = new Image[4];
                fire = new Sprite("/fire3" + ".png", 2, 10, 6);
        }

        // backdrop was cleared above, so this always loads. Stage 0 loads "/back1.png" and stage 3
        // loads "/back4.png".
        if (backdrop == null) {
            backdrop = game.loadImage("/back" + (stage + 1) + ".png");
        }

        // Scenery files are named "/m" + stage + index; stage 2 image 3 is "/m23.png", for
        // example. Stage 3 reuses the stage 0 files.
        if (stage < 3) {
            for (int i = 0; i < scenery.length; i++) {
                scenery[i] = game.loadImage("/m" + stage + i + ".png");
            }
        } else {
            for (int i = 0; i < scenery.length; i++) {
                scenery[i] = game.loadImage("/m0" + i + ".png");
            }
        }
    }

    private void drawLoading(Graphics g) {
        // Once loading is done, play starts at difficulty 0 with the loading counter rewound.
        if (restart) {
            loadingStep = 0;
            game.difficulty = 0;
            startRound();
            started = true;
            setScreen((byte) 4);
        } else {
            // Assets load in steps, one per frame. Steps 5 to 11 load nothing, and step 12
            // sets restart so the next frame starts the game.
            loadAssets(loadingStep++);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(6710886);
            // Both round options are drawn grey, and the chosen one is then drawn again in white
            // over itself.
            g.drawString("三局两胜制", 120, 120, Graphics.TOP | Graphics.HCENTER);
            g.drawString("五局三胜制", 120, 150, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16777215);
            if (fiveRounds) {
                g.drawString("五局三胜制", 120, 150, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("三局两胜制", 120, 120, Graphics.TOP | Graphics.HCENTER);
            }

            g.setColor(1048560);
            g.drawString("玩家1 按中键刹车", 120, getHeight() - 80, Graphics.TOP | Graphics.HCENTER);
            if (twoPlayer) {
                g.drawString("玩家2 按左软键刹车", 120, getHeight() - 50, Graphics.TOP |
                        Graphics.HCENTER);
            }

            g.setColor(16777215);
            // loadingStep has already been incremented, so the bar grows 10 px per step and stops
            // at 100 px from step 10 on.
            g.fillRect(38, 180, (loadingStep > 10 ? 10 : loadingStep) * 10, 5);
        }

    }

    /**
     * Returns true only when key 18 opens the pause screen. updateGame then skips the rest of that
     * frame.
     */
    private boolean processInput() {
        if (lastKey == 0) {
            return false;
        }
        boolean handled = false;
        if (isKeyHit((byte) 18)) {
            setScreen((byte) 9);
            handled = true;
        }
        return handled;
    }

    /**
     * Only states 1 and 3 have side effects. State 1 sets both racers to mode 1, and state 3
     * restarts the countdown. Other states just store the value.
     */
    private void setState(byte newState) {
        state = newState;
        switch (state) {
            case 1:
                racers[0].mode = 1;
                racers[1].mode = 1;
                break;
            case 3:
                signalTicks = 0;
                return;
        }

    }

    private void drawContinue(Graphics g) {
        // Keys 17, 19 and 14 start a new match with both win counts cleared. Key 18 returns to the
        // menu and clears restart.
        if (isKeyDown((byte) 17) || isKeyDown((byte) 19) || isKeyDown((byte) 14)) {
            setScreen((byte) 4);
            p1Wins = 0;
            p2Wins = 0;
            startRound();
            setState((byte) 3);
        } else if (isKeyDown((byte) 18)) {
            setScreen((byte) 3);
            cursor = 0;
            restart = false;
        }

        tick();
        g.setClip(0, 0, 240, 320);
        g.drawImage(panelImage, 0, 144, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.fillRect(0, getHeight() - 20 + 1, 240, 1);
        g.setColor(12303291);
        g.fillRect(0, getHeight() - 20 + 2, 240, 18);
        // Swaps the two colours every frame, with a 1 px offset between the layers, so the prompt
        // flickers.
        if (game.frameCount % 2 == 0) {
            g.setColor(16711680);
            g.drawString("继续游戏?", 120, 160, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776960);
            g.drawString("继续游戏?", 121, 160, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(16776960);
            g.drawString("继续游戏?", 120, 160, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16711680);
            g.drawString("继续游戏?", 121, 160, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0);
        g.drawString("确定", 0, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("退出", 240, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Handles input first, then braking and movement, then draws both lanes and the dashboard.
     * State-specific overlays come last, so they are drawn over the race.
     */
    private void updateGame(Graphics g) {
        // Handle input
        if (processInput()) {
            return;
        }

        if (game.pressed) {
            handlePress();
        }

        // Update game state
        switch (state) {
            case 1: // Racing state

                // Player 1 brakes with key 14 or 19. The brake lowers speed once here and stores
                // the rate in speedDelta for Racer.update. The flag blocks any second brake.
                if ((isKeyDown((byte) 14) || isKeyDown((byte) 19)) && !car0Braked) {
                    racers[0].speedDelta = -racers[0].brakeRate;
                    racers[0].speed += racers[0].speedDelta;
                    car0Braked = true;
                }

                if (twoPlayer) {
                    if (isKeyDown((byte) 17) && !car1Braked) {
                        racers[1].speedDelta = -racers[1].brakeRate;
                        racers[1].speed += racers[1].speedDelta;
                        car1Braked = true;
                    }
                } else if (!car1Braked && racers[1].position >= stopLine -
                        racers[1].speed / 2 && racers[1].position <= stopLine + racers[1].speed / 2) {
                    racers[1].speedDelta = -racers[1].brakeRate;
                    racers[1].speed += racers[1].speedDelta;
                    car1Braked = true;
                }

                // The argument is the lane index, 0 for the top road and 1 for the bottom road.
                racers[0].update(0);
                racers[1].update(1);
                break;


        }

        // Top lane first, then the 30 px dashboard strip at y 121, then the bottom lane. The order
        // matches the clips each method sets.
        drawRoad(g, 0);
        drawCars(g, 0);
        drawDashboard(g);
        drawRoad(g, 1);
        drawCars(g, 1);
        // drawRoad and drawDashboard narrowed the clip, so it is widened again before the black
        // strip and the overlays.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 272, 240, 48);

        // State-specific updates
        switch (state) {
            case 0:

                // Any key moves from the idle state to the countdown.
                if (lastKey != 0) {
                    setState((byte) 3);  // Start the signal countdown
                    return;
                }
                break;

            case 1: // Racing state

                // finishedCars is reset to 0 in startRound, and the result is settled once it
                // reaches 2. Value 2 means a win. If both cars hold 2, the car further behind
                // drops to 0, and an exact tie sets both to 1. Every value indexes resultImages,
                // so it must stay within 0..2.
                if (game.finishedCars >= 2) {
                    if (game.roundResults[0] == 2 && game.roundResults[1] == 2) {
                        if (racers[0].position > racers[1].position) {
                            game.roundResults[1] = 0;
                        } else if (racers[0].position < racers[1].position) {
                            game.roundResults[0] = 0;
                        } else {
                            game.roundResults[0] = 1;
                            game.roundResults[1] = 1;
                        }
                    }

                    setState((byte) 2);  // Go to results state
                    return;
                }
                break;

            case 2: // Results state
                // The result for each lane is drawn over that lane: the top at y 50 and the bottom
                // at y 170.
                if (resultTimer > 0) {
                    resultTimer--;
                    g.setClip(0, 0, 240, 320);

                    // Draw result images
                    g.drawImage(resultImages[game.roundResults[0]], 120, 50,
                            Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(resultImages[game.roundResults[1]], 120, 170,
                            Graphics.TOP | Graphics.HCENTER);
                }

                // Handle round end
                if (resultTimer == 0 || lastKey != 0) {
                    if (game.roundResults[0] == 2) {
                        p1Wins++;
                    } else if (game.roundResults[1] == 2) {
                        p2Wins++;
                    }

                    // Check for match over
                    if (p1Wins >= winsNeeded || p2Wins >= winsNeeded) {
                        matchOver = true;
                    }

                    if (matchOver) {
                        setState((byte) 4);  // Go to end state
                    } else {
                        startRound();
                        setState((byte) 3);  // Countdown for the next round
                    }
                }
                break;

            case 3: // Signal countdown, drawn by the dashboard

                break;

            case 4: // End game state
                // The summary stays while endTimer runs. With equal win counts it names player 1
                // as the winner, because only p1Wins < p2Wins selects the other side.
                if (endTimer > 0) {
                    endTimer--;
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(panelImage, 0, 120, Graphics.TOP |
                            Graphics.LEFT);
                    g.setColor(16777215);

                    // Display win counts
                    if (twoPlayer) {
                        g.drawString("玩家1胜利" + p1Wins + "局", 120, 130,
                                Graphics.TOP | Graphics.HCENTER);
                        g.drawString("玩家2胜利" + p2Wins + "局", 120, 160,
                                Graphics.TOP | Graphics.HCENTER);

                        if (p1Wins < p2Wins) {
                            g.drawString("玩家2胜出", 120, 190,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("玩家1胜出", 120, 190,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        g.drawString("玩家1胜利" + p1Wins + "局", 120, 130,
                                Graphics.TOP | Graphics.HCENTER);
                        g.drawString("电脑胜利" + p2Wins + "局", 120, 160,
                                Graphics.TOP | Graphics.HCENTER);

                        if (p1Wins < p2Wins) {
                            g.drawString("电脑胜出", 120, 190,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("玩家1胜出", 120, 190,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }

                // Either the timer running out or any key moves to the continue screen.
                if (endTimer == 0 || lastKey != 0) {
                    setScreen((byte) 10);
                }
                tick();
                break;
        }
    }

    /**
     * Lane 0 is clipped to y 0..121 and lane 1 to y 151..272. Scenery is anchored by its bottom at
     * the road's top edge, so it stands on the road.
     */
    private void drawRoad(Graphics g, int lane) {
        if (lane == 0) {
            g.setClip(0, 0, 240, 121);
        } else {
            g.setClip(0, 121 + 30, 240, 121);
        }

        g.drawImage(backdrop, 0, lane == 0 ? 0 : 151, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backdrop, 240, lane == 0 ? 0 : 151, Graphics.TOP | Graphics.RIGHT);
        int sceneryEnd;
        // Scenery tiles are 36 px wide. Only the tiles covering the 240 px view are drawn, capped
        // at the 39 tiles in sceneryLayout.
        if ((sceneryEnd = (game.distances[lane] + 240) / 36 + 1) > sceneryLayout.length) {
            sceneryEnd = sceneryLayout.length;
        }

        int tile;
        for (tile = game.distances[lane] / 36; tile < sceneryEnd; ++tile) {
            g.drawImage(scenery[sceneryLayout[tile]], tile * 36 - game.distances[lane], lane == 0 ? 60 : 60 + 31 + 120, Graphics.BOTTOM | Graphics.LEFT);
        }
        int roadEnd;
        // The road uses the same visible-tile math with 16 px tiles, capped at 90. At distance 100
        // it draws tiles 6 up to 21.
        if ((roadEnd = (game.distances[lane] + 240) / 16 + 1) > roadLayout[lane].length) {
            roadEnd = roadLayout[lane].length;
        }

        for (tile = game.distances[lane] / 16; tile < roadEnd; ++tile) {
            g.drawImage(roads[roadLayout[lane][tile]], tile * 16 - game.distances[lane], lane == 0 ? 60 : 60 + 31 + 120, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * The car's screen x is position/100 minus the lane's scroll distance. Its label is drawn 20
     * px left of that. Mode 0 and unbraked mode 1 use the normal sprite, braked mode 1 adds
     * flames, and mode 2 uses the broken sprite.
     */
    private void drawCars(Graphics g, int carIndex) {
        if (carIndex == 0) {
            g.drawImage(playerLabels[0], racers[carIndex].position / 100 - game.distances[carIndex] - 20, 12, Graphics.TOP | Graphics.LEFT);
        } else if (carIndex == 1) {
            if (twoPlayer) {
                g.drawImage(playerLabels[1], racers[carIndex].position / 100 - game.distances[carIndex] - 20, 164, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(playerLabels[2], racers[carIndex].position / 100 - game.distances[carIndex] - 20, 164, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Any other mode draws no car.
        switch (racers[carIndex].mode) {
            case 0:
                racers[carIndex].draw(g, cars[carIndex][racers[carIndex].model], carIndex);
                break;

            case 1:
                if (!car0Braked && carIndex == 0) {
                    racers[carIndex].draw(g, cars[carIndex][racers[carIndex].model], carIndex);
                } else if (!car1Braked && carIndex == 1) {
                    racers[carIndex].draw(g, cars[carIndex][racers[carIndex].model], carIndex);
                } else if (car0Braked && carIndex == 0) {
                    // A braked car is drawn on sprite frame 0 with two flames, and each model needs
                    // its own flame offsets because the four car sprites differ in size.
                    cars[carIndex][racers[carIndex].model].draw(0, g, racers[carIndex].position / 100 - game.distances[carIndex], racers[carIndex].laneY);
                    if (racers[carIndex].model == 3) {
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] + 10, racers[carIndex].laneY - 4);
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 32, racers[carIndex].laneY - 4);
                    } else if (racers[carIndex].model == 1) {
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 10, racers[carIndex].laneY - 4);
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 48, racers[carIndex].laneY - 4);
                    } else if (racers[carIndex].model == 2) {
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 6, racers[carIndex].laneY - 4);
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 42, racers[carIndex].laneY - 4);
                    } else {
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 8, racers[carIndex].laneY - 4);
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 36, racers[carIndex].laneY - 4);
                    }
                } else if (car1Braked && carIndex == 1) {
                    // Car 1 uses the same per-model flame offsets as car 0.
                    cars[carIndex][racers[carIndex].model].draw(0, g, racers[carIndex].position / 100 - game.distances[carIndex], racers[carIndex].laneY);
                    if (racers[carIndex].model == 3) {
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] + 10, racers[carIndex].laneY - 4);
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 32, racers[carIndex].laneY - 4);
                    } else if (racers[carIndex].model == 1) {
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 10, racers[carIndex].laneY - 4);
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 48, racers[carIndex].laneY - 4);
                    } else if (racers[carIndex].model == 2) {
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 6, racers[carIndex].laneY - 4);
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 42, racers[carIndex].laneY - 4);
                    } else {
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 8, racers[carIndex].laneY - 4);
                        fire.draw(g, racers[carIndex].position / 100 - game.distances[carIndex] - 36, racers[carIndex].laneY - 4);
                    }
                }
                break;

            case 2:
                racers[carIndex].draw(g, brokenCars[carIndex][racers[carIndex].model], carIndex);
                break;
        }

    }

    /**
     * The mini track spans roughly x 83..170. Each road tile is 1 px, so the markers sit at 80 +
     * tile index and the icons at 81 + distance/16; distance 800 puts an icon at x 131.
     */
    private void drawDashboard(Graphics g) {
        g.setClip(0, 121, 240, 30);
        g.drawImage(dashboardImage, 0, 121, Graphics.TOP | Graphics.LEFT);
        g.setColor(65280);
        g.fillRect(83, 130, 87, 1);
        g.fillRect(83, 140, 87, 1);
        g.fillRect(169, 128, 1, 5);
        g.fillRect(169, 138, 1, 5);
        g.setColor(16776960);
        g.fillRect(80 + marker0, 128, 1, 5);
        g.fillRect(80 + marker1, 138, 1, 5);
        g.drawImage(player1Icon, 81 + game.distances[0] / 16, 128, Graphics.TOP | Graphics.LEFT);
        g.drawImage(player2Icon, 81 + game.distances[1] / 16, 138, Graphics.TOP | Graphics.LEFT);
        signals[0].draw(g, 22, 122);
        signals[1].draw(g, 75, 122);
        switch (state) {
            case 3:
                // signalTicks / 9 picks the active light, and the ticks inside that phase divided
                // by 3 pick its frame 0..2. Tick 13, for example, draws red at full (frame 2),
                // yellow at frame 1 and green at frame 0.
                switch (signalTicks / 9) {
                    case 0:
                        signals[2].draw(signalTicks / 3, g, 26 + 3, 130);
                        signals[3].draw(0, g, 41 + 3, 130);
                        signals[4].draw(0, g, 56 + 3, 130);
                        break;

                    case 1:
                        signals[2].draw(2, g, 26 + 3, 130);
                        signals[3].draw((signalTicks - 9) / 3, g, 41 + 3, 130);
                        signals[4].draw(0, g, 56 + 3, 130);
                        break;

                    case 2:
                        signals[2].draw(2, g, 26 + 3, 130);
                        signals[3].draw(2, g, 41 + 3, 130);
                        signals[4].draw((signalTicks - 18) / 3, g, 56 + 3, 130);
                }

                ++signalTicks;
                // Racing starts after 27 frames, and setState(1) puts both racers in mode 1.
                if (signalTicks >= 27) {
                    setState((byte) 1);
                }
                break;

            default:
                // Outside the countdown all three lights show frame 2.
                signals[2].draw(2, g, 26 + 3, 130);
                signals[3].draw(2, g, 41 + 3, 130);
                signals[4].draw(2, g, 56 + 3, 130);
                break;
        }
    }
}
