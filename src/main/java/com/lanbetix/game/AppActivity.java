package com.lanbetix.game;

import android.app.Activity;

/**
 * Stand-in for the game's own engine screen, which is not part of this project and is not
 * rebuilt here. YinSiActivity opens it once the privacy policy is agreed; it shows nothing.
 */
public class AppActivity extends Activity {
}
