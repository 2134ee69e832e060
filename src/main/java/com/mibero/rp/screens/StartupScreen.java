/*
 * Draws the title and version centred on a black screen each frame using the Game's shared batch,
 * while an input adapter installed at construction waits for a touch or click to be released and
 * then calls game.openTable. The font is freed as soon as the screen is hidden.
 */
package com.mibero.rp.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Align;
import com.mibero.rp.Game;

/**
 * Shows the game's name and version; the first click or touch opens the table.
 */
public class StartupScreen extends ScreenAdapter {

    private final Game game;
    private final BitmapFont font;

    public StartupScreen(final Game game) {
        this.game = game;

        // libGDX's built-in font, so no asset is needed.
        font = new BitmapFont();

        // Installed in the constructor, so it replaces whatever processor was active the moment
        // this screen is built; only the release acts, so a press and release opens the table
        // once.
        Gdx.input.setInputProcessor(new InputAdapter() {
            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                game.openTable();
                // Returning true marks the release as handled.
                return true;
            }
        });
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.batch.begin();
        // Drawing across the full window width with Align.center centres the text horizontally,
        // and y at half the height puts the top of the line at the vertical middle.
        font.draw(game.batch, Game.TITLE + " " + Game.VERSION, 0, Gdx.graphics.getHeight() / 2, Gdx.graphics.getWidth(), Align.center, false);
        game.batch.end();
    }

    @Override
    public void hide() {
        // The table replaces this screen for good, so nothing is kept once it is hidden.
        dispose();
    }

    @Override
    public void dispose() {
        font.dispose();
    }
}
