/*
 * Holds the assets that every screen and actor shares, and runs the application. create() loads
 * the batch, shape renderer, card atlas, sounds and looping theme music once, then shows the
 * startup screen, and openTable() later swaps in the table screen. Screens and actors keep a
 * reference to this object and read its public fields, so those fields hold usable objects only
 * between create() and dispose().
 */
package com.mibero.rp;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.mibero.rp.screens.StartupScreen;
import com.mibero.rp.screens.TableScreen;

public class Game extends com.badlogic.gdx.Game {
    public static final String TITLE = "Russian Poker";
    public static final String VERSION = "0.0.0.0";
    public SpriteBatch batch;
    public ShapeRenderer shape;
    public TextureAtlas atlas;
    public TextureRegion backRegion;
    public FPSLogger fpsLogger;
    public Sound cardSlideSound;
    public Sound cardShoveSound;
    public Sound cardTurnSound;
    public Music themeMusic;

    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    public void create() {
        batch = new SpriteBatch();
        shape = new ShapeRenderer();
        atlas = new TextureAtlas("main.atlas");
        // Every face-down card draws this one back image instead of looking it up itself.
        backRegion = atlas.findRegion("back");
        fpsLogger = new FPSLogger();
        cardSlideSound = Gdx.audio.newSound(Gdx.files.internal("cardslide.wav"));
        cardShoveSound = Gdx.audio.newSound(Gdx.files.internal("cardshove.wav"));
        cardTurnSound = Gdx.audio.newSound(Gdx.files.internal("cardturn.wav"));
        themeMusic = Gdx.audio.newMusic(Gdx.files.internal("theme.mp3"));
        // Volume runs from 0 to 1, so the theme plays at two percent.
        themeMusic.setVolume(0.02F);
        themeMusic.play();
        themeMusic.setLooping(true);
        setScreen(new StartupScreen(this));
    }

    public void openTable() {
        setScreen(new TableScreen(this));
    }

    @Override
    public void dispose() {
        // The base class hides the current screen before the assets that screen may still use are
        // freed.
        super.dispose();
        cardSlideSound.dispose();
        cardShoveSound.dispose();
        cardTurnSound.dispose();
        themeMusic.dispose();
        batch.dispose();
        shape.dispose();
        atlas.dispose();
    }
}
