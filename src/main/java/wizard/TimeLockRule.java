package wizard;

/**
 * One time lock rule: a daily window from start to end and the days it applies to.
 */
public class TimeLockRule {
    public int hourStart;
    public int minuteStart;
    public int hourEnd;
    public int minuteEnd;

    public boolean sunday;
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
}
