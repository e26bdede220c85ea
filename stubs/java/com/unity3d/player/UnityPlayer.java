// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: UnitySendMessage
// prints each message on one line and keeps it for the example and the tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity " + gameObject + "." + method + ": " + message);
        sentMessages.add(message);
    }
}
