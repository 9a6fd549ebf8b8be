/**
 * One pooled game object: the player, an enemy, a shot, a pickup or an effect. GameCanvas keeps
 * every instance in its sprite groups and reads and writes these fields directly.
 */
public class Sprite {
    public boolean aimAtPlayer;
    public int anchorX;
    public int anchorY;
    public int bitmap;
    public short burst;
    public boolean canTurn;
    public int childCount;
    public Sprite[] children = new Sprite[20];
    public boolean collidable;
    public short cooldown;
    public int damage;
    // A new sprite is a free pool slot until acquire takes it.
    public boolean dead = true;
    public byte direction;
    public int distanceLeft;
    public short dx;
    public short dy;
    public int fineX;
    public int fineXSpeed;
    public int fineY;
    public int fineYSpeed;
    public boolean firing;
    public int flashTimer;
    public short frame;
    public int frameLimit;
    public int frameStep;
    public int frameX;
    public int frameY;
    public int health;
    public short height;
    public short hitH;
    public short hitW;
    public boolean homing;
    public int id;
    public byte index;
    public short maxDy;
    public int maxFrame;
    public short maxSpeed;
    public int moveIndex;
    public int offsetX;
    public int offsetY;
    public boolean onGround;
    public short ownerId;
    public Sprite parent;
    public int phase;
    public short points;
    public int reload;
    public short reloadTime;
    public boolean respawns;
    public short[] script;
    public short scriptId;
    public boolean shooter;
    public int slot;
    public boolean solid;
    public int stateTime;
    public int targetDx;
    public short timer;
    public int turnRate;
    public int type;
    public int velX;
    public int velY;
    public short width;
    public short x;
    public short y;
}
