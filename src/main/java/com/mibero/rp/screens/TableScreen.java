/*
 * Runs one round of a five-card poker game against a dealer on a libGDX screen, with every card a
 * Card actor on a single Stage. Cards move between the deck stack, playerCards, dealerCards and
 * usedCards. The deal handler first returns every card to the deck and shuffles it. Which buttons
 * are visible decides the phase: deal, then change, buy, call or fold, then deal again. After a
 * call, the buy-qualification button can also appear. Call, fold and the qualification purchase
 * pass the dealer's hand to the HandEvaluator. The cards it returns slide down and the others are
 * dimmed.
 */
package com.mibero.rp.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.mibero.rp.Game;
import com.mibero.rp.HandEvaluator;
import com.mibero.rp.actors.Button;
import com.mibero.rp.actors.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.after;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;

public class TableScreen implements Screen {

    private final Game game;
    private final HandEvaluator evaluator;

    private final Stage stage;
    private final Texture bg;

    private final Button dealButton;
    private final Button changeButton;
    private final Button buyCardButton;
    private final Button callButton;
    private final Button foldButton;
    private final Button buyDealersQualificationButton;

    private final TextureRegion changeButtonRegion;
    private final TextureRegion changeButtonDisabledRegion;
    private final TextureRegion confirmButtonRegion;

    /**
     * Cards are taken with pop and returned with push; every card in the deck is hidden and parked
     * at (deckX, deckY).
     */
    private final Stack<Card> deck;
    private final List<Card> dealerCards;
    private final List<Card> playerCards;
    /**
     * Holds cards discarded by a change or by the qualification purchase; they stay hidden until
     * the next deal pushes them back into the deck.
     */
    private final List<Card> usedCards;

    /**
     * Set in initCards; deckY is the stage height plus half a card, so parked cards sit above the
     * visible area and slide in from the top.
     */
    private float deckX;
    private float deckY;
    /**
     * Two x positions for the deal button: centred, or just right of centre when the
     * buy-qualification button is shown to its left.
     */
    private float dealButtonRightX;
    private float dealButtonCenterX;

    public TableScreen(Game game) {
        this.game = game;

        evaluator = new HandEvaluator();

        stage = new Stage(new ScreenViewport(), game.batch);
        // The stage takes input so the card and button listeners receive touches.
        Gdx.input.setInputProcessor(stage);

        bg = new Texture("bg.jpg");

        dealButton = new Button(game);
        changeButton = new Button(game);
        buyCardButton = new Button(game);
        callButton = new Button(game);
        foldButton = new Button(game);
        buyDealersQualificationButton = new Button(game);

        changeButtonRegion = game.atlas.findRegion("change");
        changeButtonDisabledRegion = game.atlas.findRegion("change_disabled");
        confirmButtonRegion = game.atlas.findRegion("ok");

        // Buttons are added to the stage before the cards, so cards draw above them; scene2d draws
        // children in insertion order.
        initButtons();

        deck = new Stack<Card>();
        dealerCards = new ArrayList<Card>();
        playerCards = new ArrayList<Card>();
        usedCards = new ArrayList<Card>();

        initCards();
    }

    @Override
    public void render(float delta) {
        // The background uses its own begin/end because stage.draw() begins the shared batch
        // itself; it is stretched to the stage size.
        game.batch.begin();
        game.batch.draw(bg, 0, 0, stage.getWidth(), stage.getHeight());
        game.batch.end();

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {
        stage.dispose();
        bg.dispose();
    }

    private void initCards() {
        // 13 ranks times 4 suits gives 52 cards, each named by its rank char followed by its suit
        // char.
        final char[] ranks = {'A', 'K', 'Q', 'J', 'T', '9', '8', '7', '6', '5', '4', '3', '2'};
        final char[] suits = {'s', 'c', 'd', 'h'};

        // One listener is shared by all cards. It acts only on cards in the hand while the change
        // button is visible, toggling selection and lifting or lowering the card by a tenth of its
        // height. Returning false leaves the touch unhandled, so this listener gets no touchUp for
        // it.
        final InputListener selectListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                final Card card = (Card) event.getListenerActor();

                if (playerCards.contains(card) && changeButton.isVisible()) {
                    if (card.selected) {
                        card.selected = false;
                        card.dimmed = false;
                        card.addAction(moveBy(0, -card.getHeight() / 10, 0.2f));
                    } else {
                        card.selected = true;
                        card.dimmed = true;
                        card.addAction(moveBy(0, card.getHeight() / 10, 0.2f));
                    }
                }

                return false;
            }
        };

        // Card width is a ninth of the stage width, and height keeps a 224:313 ratio; for a
        // 900-wide stage that gives 100 by about 139.7.
        final float cardWidth = stage.getWidth() / 9;
        final float cardHeight = (cardWidth / 224) * 313;

        deckX = stage.getWidth() / 2 - cardWidth / 2;
        deckY = stage.getHeight() + cardHeight / 2;

        for (final char rank : ranks) {
            for (final char suit : suits) {
                final Card card = new Card("" + rank + suit, game);

                // The deck is built in rank order; it is shuffled only when a hand is dealt.
                deck.push(card);
                card.setVisible(false);
                card.setSize(cardWidth, cardHeight);
                card.addListener(selectListener);
                card.setPosition(deckX, deckY);

                stage.addActor(card);
            }
        }
    }

    private void initButtons() {
        initBuyCardButton();
        initBuyDealersQualificationButton();
        initCallButton();
        initChangeButton();
        initDealButton();
        initFoldButton();
    }

    /**
     * Hides the hand, parks it and pushes it back on the deck; iterator.remove empties the list
     * while iterating without a ConcurrentModificationException.
     */
    private void removePlayerCards() {
        Iterator<Card> iterator = playerCards.iterator();

        while (iterator.hasNext()) {
            final Card card = iterator.next();

            card.setVisible(false);
            card.setPosition(deckX, deckY);
            deck.push(card);
            iterator.remove();
        }
    }

    private void initDealButton() {
        dealButton.buttonRegion = game.atlas.findRegion("deal");
        dealButton.confirmButtonRegion = confirmButtonRegion;
        dealButton.setSize(stage.getWidth() / 5, stage.getWidth() / 5);
        // The gap is 0.2 of a fourteenth of the stage width. For a width of 700 the gap is 10 and
        // buttons are 140, so deal spans 360–500 and the qualification button, mirrored in its own
        // init, spans 200–340.
        dealButtonRightX = stage.getWidth() / 2 + (stage.getWidth() / 14) * 0.2f;
        dealButtonCenterX = stage.getWidth() / 2 - dealButton.getWidth() / 2;
        dealButton.setPosition(dealButtonCenterX, stage.getHeight() / 2 - dealButton.getHeight() / 2);
        dealButton.handler = new Button.ButtonListener() {
            @Override
            public void handle() {
                // Every card in the hand, the dealer's hand and the used pile goes back to the
                // deck, with its dimmed and selected flags cleared, before shuffling.
                removePlayerCards();
                Iterator<Card> iterator = dealerCards.iterator();

                while (iterator.hasNext()) {
                    final Card card = iterator.next();

                    card.setVisible(false);
                    card.setPosition(deckX, deckY);
                    deck.push(card);
                    card.dimmed = false;
                    iterator.remove();
                }

                iterator = usedCards.iterator();

                while (iterator.hasNext()) {
                    final Card card = iterator.next();

                    card.setVisible(false);
                    card.setPosition(deckX, deckY);
                    deck.push(card);
                    card.dimmed = false;
                    card.selected = false;
                    iterator.remove();
                }

                // Stack is a List, so Collections.shuffle randomises the order that pop returns.
                Collections.shuffle(deck);

                // Deals alternately to player and dealer. Slot x is centre - w/2 + (w+1)*(i-2), so
                // slot 2 is centred with 1-pixel gaps. The player row sits 0.2w above the bottom
                // and the dealer row 0.2w below the top.
                for (int i = 0; i < 5; ++i) {
                    final Card playerCard = deck.pop();

                    playerCard.face = Card.Face.Front;
                    playerCard.addAction(Actions.show());
                    playerCard.addAction(moveTo(stage.getWidth() / 2 - playerCard.getWidth() / 2 + (playerCard.getWidth() + 1) * (i - 2), playerCard.getWidth() * 0.2f, 0.2f));
                    playerCard.selected = false;
                    playerCards.add(playerCard);

                    final Card dealerCard = deck.pop();

                    // Only the dealer's fifth card is dealt face up.
                    dealerCard.face = i == 4 ? Card.Face.Front : Card.Face.Back;
                    dealerCard.addAction(Actions.show());
                    dealerCard.addAction(moveTo(stage.getWidth() / 2 - dealerCard.getWidth() / 2 + (dealerCard.getWidth() + 1) * (i - 2), stage.getHeight() - dealerCard.getHeight() - dealerCard.getWidth() * 0.2f, 0.2f));
                    dealerCards.add(dealerCard);
                }

                dealButton.setVisible(false);
                buyDealersQualificationButton.setVisible(false);
                changeButton.setVisible(true);
                changeButton.buttonRegion = changeButtonRegion;
                buyCardButton.setVisible(true);
                callButton.setVisible(true);
                foldButton.setVisible(true);
                game.cardSlideSound.play(1.0f);
            }
        };

        stage.addActor(dealButton);
    }

    private void initCallButton() {
        callButton.buttonRegion = game.atlas.findRegion("call");
        callButton.confirmButtonRegion = confirmButtonRegion;
        callButton.setSize(stage.getWidth() / 5, stage.getWidth() / 5);
        callButton.setPosition(0, stage.getHeight() - callButton.getHeight());
        callButton.handler = new Button.ButtonListener() {
            @Override
            public void handle() {
                cancelChange();

                // Cards the evaluator returns slide down a tenth of their height, toward the table
                // centre since the dealer row is at the top; the rest are dimmed.
                final List<Card> qualifiedCards = evaluator.evaluate(dealerCards);

                for (final Card card : dealerCards) {
                    card.face = Card.Face.Front;

                    if (qualifiedCards.contains(card)) {
                        card.addAction(moveBy(0, -card.getHeight() / 10, 0.2f));
                    } else {
                        card.dimmed = true;
                    }
                }

                callButton.setVisible(false);
                foldButton.setVisible(false);
                changeButton.setVisible(false);
                buyCardButton.setVisible(false);
                // An empty result moves the deal button right to make room for the
                // buy-qualification button on the left.
                dealButton.setX(qualifiedCards.size() == 0 ? dealButtonRightX : dealButtonCenterX);
                dealButton.setVisible(true);
                buyDealersQualificationButton.setVisible(qualifiedCards.size() == 0);
                game.cardTurnSound.play(1.0f);
            }
        };
        callButton.setVisible(false);

        stage.addActor(callButton);
    }

    private void initFoldButton() {
        foldButton.buttonRegion = game.atlas.findRegion("fold");
        foldButton.confirmButtonRegion = confirmButtonRegion;
        foldButton.setSize(stage.getWidth() / 5, stage.getWidth() / 5);
        foldButton.setPosition(stage.getWidth() - foldButton.getWidth(), stage.getHeight() - foldButton.getHeight());
        foldButton.handler = new Button.ButtonListener() {
            @Override
            public void handle() {
                // cancelChange reads playerCards at indexes 0–4, so it must run before
                // removePlayerCards empties the list.
                cancelChange();
                removePlayerCards();

                for (final Card card : dealerCards) {
                    card.face = Card.Face.Front;
                }

                final List<Card> qualifiedCards = evaluator.evaluate(dealerCards);

                for (final Card card : dealerCards) {
                    card.face = Card.Face.Front;

                    if (qualifiedCards.contains(card)) {
                        card.addAction(moveBy(0, -card.getHeight() / 10, 0.2f));
                    } else {
                        card.dimmed = true;
                    }
                }

                callButton.setVisible(false);
                foldButton.setVisible(false);
                changeButton.setVisible(false);
                buyCardButton.setVisible(false);
                // After a fold the deal button is always centred, and the buy-qualification button
                // stays hidden.
                dealButton.setX(dealButtonCenterX);
                dealButton.setVisible(true);
                game.cardShoveSound.play(1.0f);
            }
        };
        foldButton.setVisible(false);

        stage.addActor(foldButton);
    }

    private void initChangeButton() {
        changeButton.buttonRegion = changeButtonRegion;
        changeButton.confirmButtonRegion = confirmButtonRegion;
        changeButton.setSize(stage.getWidth() / 5, stage.getWidth() / 5);
        changeButton.setPosition(0, 0);
        changeButton.handler = new Button.ButtonListener() {
            @Override
            public void handle() {
                // Each selected card is hidden, moved to usedCards and replaced at the same index
                // and slot by a card from the deck. toFront makes the new card draw above the
                // others.
                for (int i = 0; i < 5; ++i) {
                    Card card = playerCards.get(i);

                    if (card.selected) {
                        card.setVisible(false);
                        usedCards.add(card);

                        final Card playerCard = deck.pop();

                        playerCard.toFront();
                        playerCard.addAction(Actions.show());
                        playerCard.addAction(moveTo(stage.getWidth() / 2 - playerCard.getWidth() / 2 + (playerCard.getWidth() + 1) * (i - 2), playerCard.getWidth() * 0.2f, 0.2f));
                        playerCards.set(i, playerCard);
                    }
                }

                // usedCards is emptied at each deal and is only filled by this handler or the
                // qualification purchase, which can't run while change is visible. An empty list
                // therefore means no card was selected: the button shows its disabled image and
                // stays up. Otherwise change and buy are hidden, allowing one change per round.
                if (usedCards.isEmpty()) {
                    changeButton.buttonRegion = changeButtonDisabledRegion;
                } else {
                    changeButton.buttonRegion = changeButtonRegion;
                    changeButton.setVisible(false);
                    buyCardButton.setVisible(false);
                    game.cardSlideSound.play(1.0f);
                }
            }
        };

        changeButton.setVisible(false);

        stage.addActor(changeButton);
    }

    private void initBuyCardButton() {
        buyCardButton.buttonRegion = game.atlas.findRegion("buy");
        buyCardButton.confirmButtonRegion = confirmButtonRegion;
        buyCardButton.setSize(stage.getWidth() / 5, stage.getWidth() / 5);
        buyCardButton.setPosition(stage.getWidth() - buyCardButton.getWidth(), 0);
        buyCardButton.handler = new Button.ButtonListener() {
            @Override
            public void handle() {
                // Selection is cleared first because cancelChange only checks the first five
                // cards, and the hand is about to grow to six.
                cancelChange();

                final Card card = deck.pop();

                card.toFront();
                card.addAction(Actions.show());
                // The new card lands at slot 3 shifted left by half a width, and the five existing
                // cards also move left by half a width, so the six-card row stays centred. With
                // w=100 and a centre of 450, the row runs from 148 to 753.
                card.addAction(moveTo(stage.getWidth() / 2 - card.getWidth() / 2 + (card.getWidth() + 1) * 3 - card.getWidth() / 2, card.getWidth() * 0.2f, 0.2f));
                card.face = Card.Face.Front;

                for (final Card playerCard : playerCards) {
                    playerCard.addAction(moveBy(-playerCard.getWidth() / 2, 0, 0.2f));
                }

                // The hand now holds six cards; change and buy are both hidden, so neither can run
                // again this round.
                playerCards.add(card);

                changeButton.setVisible(false);
                buyCardButton.setVisible(false);
                game.cardSlideSound.play(1.0f);
            }
        };

        buyCardButton.setVisible(false);

        stage.addActor(buyCardButton);
    }

    private void initBuyDealersQualificationButton() {
        buyDealersQualificationButton.buttonRegion = game.atlas.findRegion("buy");
        buyDealersQualificationButton.confirmButtonRegion = confirmButtonRegion;
        buyDealersQualificationButton.setSize(stage.getWidth() / 5, stage.getWidth() / 5);
        buyDealersQualificationButton.setPosition(stage.getWidth() / 2 - buyDealersQualificationButton.getWidth() - (stage.getWidth() / 14) * 0.2f, stage.getHeight() / 2 - buyDealersQualificationButton.getHeight() / 2);
        buyDealersQualificationButton.handler = new Button.ButtonListener() {
            @Override
            public void handle() {
                // The dealer card with the highest getValue is discarded to usedCards, and a fresh
                // face-up card from the deck takes the rightmost slot, i = 4.
                Card highCard = dealerCards.get(0);

                for (final Card card : dealerCards) {
                    if (card.getValue() > highCard.getValue()) {
                        highCard = card;
                    }
                }

                dealerCards.remove(highCard);
                usedCards.add(highCard);
                highCard.setVisible(false);

                // The four remaining cards are laid out again in slots 0–3 by list order, closing
                // the gap left by the discard.
                for (int i = 0; i < 4; ++i) {
                    final Card card = dealerCards.get(i);

                    card.addAction(moveTo(stage.getWidth() / 2 - card.getWidth() / 2 + (card.getWidth() + 1) * (i - 2), stage.getHeight() - card.getHeight() - card.getWidth() * 0.2f, 0.2f));
                }

                final Card card = deck.pop();

                card.toFront();
                card.face = Card.Face.Front;
                card.addAction(Actions.show());
                card.addAction(moveTo(stage.getWidth() / 2 - card.getWidth() / 2 + (card.getWidth() + 1) * 2, stage.getHeight() - card.getHeight() - card.getWidth() * 0.2f, 0.2f));
                dealerCards.add(card);

                List<Card> qualifiedCards = evaluator.evaluate(dealerCards);

                for (final Card dealerCard : dealerCards) {
                    dealerCard.face = Card.Face.Front;

                    if (qualifiedCards.contains(dealerCard)) {
                        // after() waits for the card's running actions, such as the slide into
                        // place, to finish before lowering it. dimmed is reset because the earlier
                        // call dimmed every card.
                        dealerCard.addAction(after(moveBy(0, -dealerCard.getHeight() / 10, 0.2f)));
                        dealerCard.dimmed = false;
                    } else {
                        dealerCard.dimmed = true;
                    }
                }

                buyDealersQualificationButton.setVisible(false);
                // The deal button stays visible and is recentred now that the qualification button
                // is hidden.
                dealButton.setX(dealButtonCenterX);
                game.cardSlideSound.play(1.0f);
            }
        };

        buyDealersQualificationButton.setVisible(false);

        stage.addActor(buyDealersQualificationButton);
    }

    /**
     * Lowers and un-dims any selected card among the first five in the hand, so playerCards must
     * hold at least five cards when this is called.
     */
    private void cancelChange() {
        for (int i = 0; i < 5; ++i) {
            Card card = playerCards.get(i);

            if (card.selected) {
                card.selected = false;
                card.dimmed = false;
                card.addAction(moveBy(0, -card.getHeight() / 10, 0.2f));
            }
        }
    }
}
