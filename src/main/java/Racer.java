import javax.microedition.lcdui.Graphics;

public final class Racer {
    /** The end of the road: 90 tiles of 16 px, in position units (1/100 px). */
    static final int ROAD_END = 90 * 1600;

    /** Position along the road in 1/100 px. */
    int position;
    int speed;
    /** Added to speed on each update. Braking sets it to -brakeRate. */
    int speedDelta = 0;
    /**
     * Top speed, shared by all four models. Braking from it stops the car after about
     * topSpeed² / (2 · brakeRate), 11 road tiles.
     */
    int topSpeed = 1200;
    int brakeRate = 40;
    /** 0 before the start, 1 racing, 2 crashed. */
    byte mode = 0;
    /** The car model, 0 to 3. */
    int model;
    int laneY;

    /** The car's x on screen, where the lane's scroll keeps it. */
    private final int startX;

    public Racer(int x, int laneY, int model) {
        startX = x;
        this.laneY = laneY;
        this.model = model;
        position = x * 100;
        speed = topSpeed;
    }

    /**
     * Moves the car one racing frame and scrolls its lane. A car that stops on the road wins (2);
     * one that passes the end crashes and loses (0). Either way it counts once in finishedCars.
     */
    public void update(int lane) {
        // A stopped or crashed car moves no more.
        if (speed == 0) {
            return;
        }
        position += speed;
        speed += speedDelta;
        if (position > ROAD_END) {
            mode = 2;
            speed = 0;
            GameMIDlet.roundResults[lane] = 0;
            GameMIDlet.finishedCars++;
        } else if (speed <= 0) {
            speed = 0;
            GameMIDlet.roundResults[lane] = 2;
            GameMIDlet.finishedCars++;
        }
        GameMIDlet.distances[lane] = position / 100 - startX;
    }

    public void draw(Graphics g, Sprite sprite, int lane) {
        sprite.draw(g, position / 100 - GameMIDlet.distances[lane], laneY);
    }
}
