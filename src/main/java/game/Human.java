package game;

/**
 * A customer of the shop. The ten customers 75..84 of GameForm.humans are the friends: their
 * satisfaction level, sales and experience grow as they shop here.
 */
public class Human {

    /** The character (GameForm.characters index) this customer looks like. */
    public int charaId;
    public int satisfactionLevel = 1;
    /** Experience towards the next satisfaction level, 0..1000. */
    public int exp;
    /** What the customer's purchases come to (before salesRate). */
    public int sales;
    public float salesRate = 1;

    public int getSales() {
        return sales;
    }

    /** Stars lit, 0..4: one per five satisfaction levels. */
    public int getStarCount() {
        return Math.min(4, satisfactionLevel / 5);
    }
}
