/*
 * Builds a fixed-size window configuration titled with Game.TITLE and starts a new Game on the
 * LWJGL3 backend, whose constructor runs the game loop until the window closes.
 */
package com.mibero.rp.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.mibero.rp.Game;

/**
 * Starts the game in a 900 by 600 desktop window; the table lays itself out once from this size.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(Game.TITLE);
        config.setWindowedMode(900, 600);
        // The size is fixed because the table lays itself out only once, from the starting size.
        config.setResizable(false);
        new Lwjgl3Application(new Game(), config);
    }
}
