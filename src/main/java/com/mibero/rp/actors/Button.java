/*
 * Clickable actor that needs two clicks to act. The first click arms it and draws the confirm
 * image. A second click on the same button disarms it and runs its handler.
 */
package com.mibero.rp.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.mibero.rp.Game;

public class Button extends Actor {
    /**
     * Static and shared by all buttons, so at most one is armed at a time. Clicking a different
     * button moves the arm to it without running any handler.
     */
    public static Button activeButton;
    protected final Game game;
    public TextureRegion buttonRegion;
    public TextureRegion confirmButtonRegion;
    public ButtonListener handler;

    public Button(Game game) {
        this.game = game;
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (activeButton == Button.this) {
                    activeButton = null;
                    if (handler != null) {
                        handler.handle();
                    }
                } else {
                    activeButton = Button.this;
                }
                super.clicked(event, x, y);
            }
        });
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        // The image is picked each frame, so it follows arming without extra state.
        batch.draw(activeButton == this ? confirmButtonRegion : buttonRegion, getX(), getY(), getWidth(), getHeight());
    }

    public interface ButtonListener {
        public void handle();
    }
}
