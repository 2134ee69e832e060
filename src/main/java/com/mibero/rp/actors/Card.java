/*
 * Card actor built from a two-character code whose first character gives the rank and second the
 * suit. The lowercased code names its front image in the atlas. face chooses between that image
 * and the game's shared back image, and dimmed draws it greyed.
 */
package com.mibero.rp.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.mibero.rp.Game;

public class Card extends Actor {
    public boolean dimmed;
    public Face face;
    public boolean selected;

    private final Game game;
    private final String value;
    private final TextureRegion region;

    public Card(String value, Game game) {
        dimmed = false;
        face = Face.Front;
        selected = false;
        this.value = value;
        this.game = game;
        // The game's atlas must already be loaded, so cards can only be built after Game.create().
        region = game.atlas.findRegion(value.toLowerCase());
    }

    public int getValue() {
        // The rank stays 0 for any first character outside 2-9, T, J, Q, K and A. Aces count high
        // as 14, and HandEvaluator also treats them as low for a five-high straight.
        int rank = 0;
        if (value.charAt(0) == '2') {
            rank = 2;
        } else if (value.charAt(0) == '3') {
            rank = 3;
        } else if (value.charAt(0) == '4') {
            rank = 4;
        } else if (value.charAt(0) == '5') {
            rank = 5;
        } else if (value.charAt(0) == '6') {
            rank = 6;
        } else if (value.charAt(0) == '7') {
            rank = 7;
        } else if (value.charAt(0) == '8') {
            rank = 8;
        } else if (value.charAt(0) == '9') {
            rank = 9;
        } else if (value.charAt(0) == 'T') {
            rank = 10;
        } else if (value.charAt(0) == 'J') {
            rank = 11;
        } else if (value.charAt(0) == 'Q') {
            rank = 12;
        } else if (value.charAt(0) == 'K') {
            rank = 13;
        } else if (value.charAt(0) == 'A') {
            rank = 14;
        }
        return rank;
    }

    public char getSuit() {
        return value.charAt(1);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        if (dimmed) {
            // The half-grey tint multiplies the image colours, so the card shows darker.
            batch.setColor(0.5F, 0.5F, 0.5F, 1.0F);
        }
        if (face == Face.Front) {
            batch.draw(region, getX(), getY(), getWidth(), getHeight());
        } else {
            batch.draw(game.backRegion, getX(), getY(), getWidth(), getHeight());
        }
        // The tint is reset to white so later draws on the shared batch are not greyed. Any tint
        // set before this card is not restored.
        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static enum Face { Back, Front }
}
