package app.timelimit;

import b.k.b.c0;
import b.k.b.j0;

public class BehaviorPagerAdapter extends j0
{

    public int behavior;

    /**
     * Only fm reaches the superclass; behavior is just kept in the public field.
     */
    public BehaviorPagerAdapter(c0 fm, int behavior) {
        super(fm);
        this.behavior = behavior;
    }
}
