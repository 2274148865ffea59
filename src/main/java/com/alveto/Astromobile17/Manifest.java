/*
 * Holds the app's custom permission names as string constants, grouped in a nested permission
 * class.
 */
package com.alveto.Astromobile17;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alveto.Astromobile17.permission.C2D_MESSAGE";
        public static final String PushHandlerActivity = "com.alveto.Astromobile17.permission.PushHandlerActivity";
    }
}
