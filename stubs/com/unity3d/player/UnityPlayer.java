// Stand-in for the Unity engine's player view. The engine is the host that loads this app's code
// and is not rebuilt here: this is a plain view that the activities can add overlays to.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    /**
     * Only builds an empty FrameLayout; Unity's player view loads and renders the engine inside
     * it.
     */
    public UnityPlayer(Context context) {
        super(context);
    }
}
