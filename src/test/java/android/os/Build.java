package android.os;

/** Test class path only: lets RxJava's platform probe, which loads this class outside Robolectric's sandbox, read an SDK level. */
public class Build {
    public static class VERSION {
        public static final int SDK_INT = 35;
    }
}
