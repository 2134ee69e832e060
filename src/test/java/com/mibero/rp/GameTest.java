/*
 * Runs the real Game headlessly: start() mocks libGDX's audio, graphics, input and GL so Game can
 * create and render, and captures every input processor the game installs. Each test opens the
 * table with a centre touch, then reads the stage's actors: buttons by their fixed indexes, and
 * cards split by height into dealer (above y 300) and player (below), sorted left to right. touch
 * turns an actor into a stage touch at its centre followed by two frames. dealUntil repeats deals
 * until HandEvaluator finds the wanted kind of dealer hand, then finishes the round with a chosen
 * button.
 */
package com.mibero.rp;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.HeadlessNativesLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.mibero.rp.actors.Button;
import com.mibero.rp.actors.Card;
import com.mibero.rp.screens.StartupScreen;
import com.mibero.rp.screens.TableScreen;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/**
 * Runs the real Game with its TableScreen on mocked GL, window and input; a click is a touch on the
 * stage at an actor's centre.
 */
class GameTest {
    // Buttons are the first actors on the stage, in the order TableScreen.initButtons adds them.
    private static final int BUY_CARD = 0, BUY_QUALIFICATION = 1, CALL = 2, CHANGE = 3, DEAL = 4, FOLD = 5;

    private Game game;
    /**
     * Holds the last processor passed to Gdx.input.setInputProcessor: first the startup screen's
     * adapter, then whatever the table installs.
     */
    private InputProcessor input;
    /**
     * Set only by openTable, so every helper that reads actors needs openTable to run first.
     */
    private Stage stage;

    @BeforeEach
    void start() {
        // Loads libGDX's natives so classes such as BitmapFont and the texture code can run
        // without a window.
        HeadlessNativesLoader.load();
        // Real file access, so the sound, music and atlas paths resolve to files on disk; the
        // FileHandle::exists checks rely on this.
        Gdx.files = new HeadlessFiles();
        // RETURNS_MOCKS makes newSound and newMusic return mocks, so game.themeMusic is a mock
        // that verify can inspect.
        Gdx.audio = mock(Audio.class, RETURNS_MOCKS);
        Gdx.app = mock(Application.class);
        Gdx.graphics = mock(Graphics.class);
        // 900 by 600 matches the desktop window, which is what the helpers' constants 450, 300 and
        // 600 assume.
        when(Gdx.graphics.getWidth()).thenReturn(900);
        when(Gdx.graphics.getHeight()).thenReturn(600);
        // Each render advances time by a whole second, so moves on the table get far in few
        // frames.
        when(Gdx.graphics.getDeltaTime()).thenReturn(1f);
        Gdx.input = mock(Input.class);
        // Captures the processor instead of installing it anywhere, so the test can feed touches
        // to it directly.
        doAnswer(call -> input = call.getArgument(0)).when(Gdx.input).setInputProcessor(any());
        // Every GL call that returns an int answers 1, so the texture, buffer, shader and program
        // handles the game creates are non-zero; all other calls return Mockito's defaults.
        GL20 gl = mock(GL20.class, call -> call.getMethod().getReturnType() == int.class ? 1 : RETURNS_DEFAULTS.answer(call));
        // Reports a successful shader compile by writing 1 into the status buffer.
        doAnswer(call -> call.getArgument(2, IntBuffer.class).put(0, 1)).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
        doAnswer(call -> call.getArgument(2, IntBuffer.class).put(0, 1)).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
        Gdx.gl = Gdx.gl20 = gl;
        // activeButton is static, so it is cleared to keep a button armed in one test from
        // carrying into the next.
        Button.activeButton = null;
        game = new Game();
        game.create();
        // One frame is drawn on the startup screen before any touch, as on a real start.
        game.render();
    }

    private void openTable() {
        // The centre of the 900 by 600 screen; the startup screen opens the table only on touchUp.
        input.touchDown(450, 300, 0, 0);
        input.touchUp(450, 300, 0, 0);
        // The cast assumes opening the table installed its Stage as the input processor.
        stage = (Stage) input;
    }

    private Button button(int index) {
        // Relies on the six buttons being the first actors on the stage.
        return (Button) stage.getActors().get(index);
    }

    private void touch(Actor actor) {
        int x = (int) (actor.getX() + actor.getWidth() / 2);
        // Stage touches count y down from the top, actors up from the bottom; an actor at y 100
        // and 50 high has its centre at 125, touched at 600 - 125 = 475.
        int y = 600 - (int) (actor.getY() + actor.getHeight() / 2);
        stage.touchDown(x, y, 0, 0);
        stage.touchUp(x, y, 0, 0);
        // Two frames, so that moves queued behind others finish too.
        game.render();
        game.render();
    }

    private void click(int button) {
        // Two touches because the first only arms a button and the second makes it act.
        touch(button(button));
        touch(button(button));
    }

    private List<Card> visibleCards(boolean dealer) {
        List<Card> cards = new ArrayList<Card>();
        for (Actor actor : stage.getActors()) {
            // The comparison binds before ==, so this keeps cards above y 300 when dealer is true
            // and cards at or below it otherwise.
            if (actor instanceof Card && actor.isVisible() && actor.getY() > 300 == dealer) {
                cards.add((Card) actor);
            }
        }
        // Sorting by x makes index i the i-th slot from the left, which the slot checks below
        // depend on.
        cards.sort(Comparator.comparing(Card::getX));
        return cards;
    }

    private List<Button> visibleButtons() {
        List<Button> buttons = new ArrayList<Button>();
        // Relies on the button constants being consecutive from 0 to 5, in stage order.
        for (int i = BUY_CARD; i <= FOLD; i++) {
            if (button(i).isVisible()) {
                buttons.add(button(i));
            }
        }
        return buttons;
    }

    /** Deals, a bounded number of times, until the dealer's hand is as wanted, then clicks finish. */
    private List<Card> dealUntil(Predicate<List<Card>> qualified, int finish) {
        for (int round = 0; round < 200; round++) {
            click(DEAL);
            // The predicate receives the cards HandEvaluator says score, which is empty when the
            // dealer's hand scores nothing.
            if (qualified.test(new HandEvaluator().evaluate(visibleCards(true)))) {
                click(finish);
                return visibleCards(true);
            }
            // Folding ends the round, so the next DEAL click starts a fresh one.
            click(FOLD);
        }
        throw new AssertionError("no such dealer's hand in 200 deals");
    }

    private void assertMarked(List<Card> dealerCards) {
        List<Card> qualified = new HandEvaluator().evaluate(dealerCards);
        // The y of a dealer card that has not been lowered: screen height minus card height minus
        // a margin of a fifth of the card width; with a card 100 high and 70 wide that is 600 -
        // 100 - 14 = 486.
        float top = 600 - dealerCards.get(0).getHeight() - dealerCards.get(0).getWidth() * 0.2f;
        for (Card card : dealerCards) {
            assertEquals(Card.Face.Front, card.face);
            // Scoring cards must sit more than one unit below that top; all others must sit no
            // lower than one unit below it.
            assertEquals(qualified.contains(card), card.getY() < top - 1, "lowered");
            // Exactly the non-scoring dealer cards are dimmed.
            assertEquals(!qualified.contains(card), card.dimmed, "dimmed");
        }
    }

    private void assertDealOnlyAtCentre() {
        assertEquals(Arrays.asList(button(DEAL)), visibleButtons());
        assertEquals(450, button(DEAL).getX() + button(DEAL).getWidth() / 2, 0.01);
    }

    @Test
    void startShowsStartupScreenThenTouchOpensTableWithDealOnly() {
        assertInstanceOf(StartupScreen.class, game.getScreen());
        // Exactly three sounds and one music track are loaded, each from a file that exists.
        verify(Gdx.audio, times(3)).newSound(argThat(FileHandle::exists));
        verify(Gdx.audio).newMusic(argThat(FileHandle::exists));
        verify(game.themeMusic).play();
        verify(game.themeMusic).setLooping(true);

        openTable();

        assertInstanceOf(TableScreen.class, game.getScreen());
        assertDealOnlyAtCentre();
        assertTrue(visibleCards(true).isEmpty() && visibleCards(false).isEmpty());
    }

    @Test
    void buttonActsOnSecondClickAndAnotherButtonMovesTheArm() {
        openTable();
        // The first touch only arms DEAL; no cards are dealt yet.
        touch(button(DEAL));
        assertSame(button(DEAL), Button.activeButton);
        assertTrue(visibleCards(false).isEmpty());

        touch(button(DEAL));
        assertNull(Button.activeButton);
        assertEquals(5, visibleCards(false).size());

        // Touching FOLD after arming CALL moves the arm to FOLD, and CALL has not acted: it stays
        // visible and the dealer's first card is still face down.
        touch(button(CALL));
        touch(button(FOLD));
        assertSame(button(FOLD), Button.activeButton);
        assertTrue(button(CALL).isVisible());
        assertEquals(Card.Face.Back, visibleCards(true).get(0).face);
    }

    @Test
    void dealGivesFiveCardsToEachSideAndNextDealBringsEveryCardBack() {
        openTable();
        click(DEAL);

        List<Card> player = visibleCards(false);
        List<Card> dealer = visibleCards(true);
        assertEquals(5, player.size());
        assertEquals(5, dealer.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(Card.Face.Front, player.get(i).face);
            // Only the dealer's rightmost card is dealt face up.
            assertEquals(i == 4 ? Card.Face.Front : Card.Face.Back, dealer.get(i).face);
        }
        HashSet<Card> all = new HashSet<Card>(player);
        all.addAll(dealer);
        // Ten distinct cards, so no card is used twice within one deal.
        assertEquals(10, all.size());
        assertEquals(Arrays.asList(button(BUY_CARD), button(CALL), button(CHANGE), button(FOLD)), visibleButtons());

        // Plays a full round: select a card, change it, call, then deal again.
        touch(player.get(1));
        click(CHANGE);
        click(CALL);
        click(DEAL);

        assertEquals(5, visibleCards(false).size());
        assertEquals(5, visibleCards(true).size());
        for (Actor actor : stage.getActors()) {
            if (actor instanceof Card) {
                // After the new deal, no card on the stage is still dimmed or selected from the
                // last round.
                assertFalse(((Card) actor).dimmed || ((Card) actor).selected);
            }
        }
    }

    @Test
    void touchSelectsPlayersCardAndTogglesBackButNotDealersCard() {
        openTable();
        click(DEAL);
        Card card = visibleCards(false).get(1);
        float y = card.getY();

        touch(card);
        assertTrue(card.selected && card.dimmed);
        // A selected card rises by a tenth of its height and drops back when touched again.
        assertEquals(y + card.getHeight() / 10, card.getY(), 0.01);

        touch(card);
        assertFalse(card.selected || card.dimmed);
        assertEquals(y, card.getY(), 0.01);

        Card dealerCard = visibleCards(true).get(4);
        touch(dealerCard);
        assertFalse(dealerCard.selected || dealerCard.dimmed);
    }

    @Test
    void changeReplacesSelectedCardsInTheirSlots() {
        openTable();
        click(DEAL);
        click(CHANGE);
        // Changing with no card selected leaves CHANGE visible but showing its disabled region,
        // and BUY_CARD stays available.
        assertSame(game.atlas.findRegion("change_disabled"), button(CHANGE).buttonRegion);
        assertTrue(button(CHANGE).isVisible() && button(BUY_CARD).isVisible());

        List<Card> before = visibleCards(false);
        touch(before.get(0));
        touch(before.get(3));
        click(CHANGE);

        List<Card> after = visibleCards(false);
        assertEquals(5, after.size());
        for (int i = 0; i < 5; i++) {
            // Only the selected slots 0 and 3 get new cards, and every card keeps the x of its
            // slot.
            assertEquals(i == 0 || i == 3, after.get(i) != before.get(i), "slot " + i);
            assertEquals(before.get(i).getX(), after.get(i).getX(), 0.01);
        }
        assertFalse(before.get(0).isVisible() || before.get(3).isVisible());
        assertFalse(button(CHANGE).isVisible() || button(BUY_CARD).isVisible());
    }

    @Test
    void buyCardAddsASixthCard() {
        openTable();
        click(DEAL);
        List<Card> before = visibleCards(false);
        click(BUY_CARD);

        List<Card> after = visibleCards(false);
        assertEquals(6, after.size());
        assertTrue(after.containsAll(before));
        // The bought card is dealt face up at the right end of the player's row.
        assertEquals(Card.Face.Front, after.get(5).face);
        assertFalse(button(CHANGE).isVisible() || button(BUY_CARD).isVisible());
    }

    @Test
    void callShowsDealersHandAndOffersQualificationOnlyWhenItHasNothing() {
        openTable();
        // Plays one round whose dealer hand scores nothing, then one whose hand scores, checking
        // the buttons offered after CALL in each case.
        for (boolean nothing : new boolean[] {true, false}) {
            assertMarked(dealUntil(qualified -> qualified.isEmpty() == nothing, CALL));
            assertEquals(nothing, button(BUY_QUALIFICATION).isVisible());
            assertTrue(button(DEAL).isVisible());
            assertFalse(button(CALL).isVisible() || button(FOLD).isVisible() || button(CHANGE).isVisible());
            float dealLeft = button(DEAL).getX();
            // When BUY_QUALIFICATION shows, DEAL sits entirely to its right; otherwise DEAL's left
            // edge lies left of the centre x of 450.
            assertTrue(nothing ? dealLeft > button(BUY_QUALIFICATION).getX() + button(BUY_QUALIFICATION).getWidth() : dealLeft < 450);
        }
    }

    @Test
    void foldTakesPlayersCardsAwayAndShowsDealersHand() {
        openTable();
        List<Card> dealer = dealUntil(List::isEmpty, FOLD);

        assertTrue(visibleCards(false).isEmpty());
        assertMarked(dealer);
        assertDealOnlyAtCentre();
    }

    @Test
    void buyQualificationReplacesDealersHighestCard() {
        openTable();
        // Until the new card makes the hand score, so that the cards it joins are marked again.
        for (int round = 0; round < 100; round++) {
            List<Card> before = dealUntil(List::isEmpty, CALL);
            // Ties keep the leftmost of the highest cards.
            Card highest = before.get(0);
            for (Card card : before) {
                if (card.getValue() > highest.getValue()) {
                    highest = card;
                }
            }
            click(BUY_QUALIFICATION);

            List<Card> after = visibleCards(true);
            assertEquals(5, after.size());
            assertFalse(after.contains(highest));
            // The bought card takes the dealer's rightmost slot.
            assertFalse(before.contains(after.get(4)));
            assertMarked(after);
            assertDealOnlyAtCentre();
            if (!new HandEvaluator().evaluate(after).isEmpty()) {
                return;
            }
        }
        fail("the bought card never made the dealer's hand score");
    }

    @Test
    void handEvaluatorPicksTheScoringCards() {
        // Each hand is five tokens of value then suit, built into real Cards through the
        // Card(String, Game) constructor.
        String[][] hands = {
                // hand, then the indexes of the cards that score
                {"As Ad 7c 4h 2s", "01"},
                {"9s 9d 4c 4h Ks", "0123"},
                {"Qs Qd Qc 4h 2s", "012"},
                {"Js Jd 4c 4h 4s", "01234"},
                {"8s 8d 8c 8h 2s", "01234"},
                {"Ks 9s 7s 4s 2s", "01234"},
                {"9s Td Jc Qh Ks", "01234"},
                {"As 2d 3c 4h 5s", "01234"},
                {"As 8d Kc 4h 2s", "20"},
                {"Ks 8d Qc 4h 2s", ""},
                {"As 2d 3c 4h 6s", ""},
        };
        for (String[] hand : hands) {
            List<Card> cards = new ArrayList<Card>();
            for (String value : hand[0].split(" ")) {
                cards.add(new Card(value, game));
            }
            List<Card> expected = new ArrayList<Card>();
            for (char index : hand[1].toCharArray()) {
                // Subtracting '0' turns each digit character into a card index, so "20" means
                // cards 2 and 0.
                expected.add(cards.get(index - '0'));
            }
            List<Card> actual = new HandEvaluator().evaluate(cards);
            // Compared as sets, so the order of the scoring cards counts only in the case checked
            // next.
            assertEquals(new HashSet<Card>(expected), new HashSet<Card>(actual), hand[0]);
            if (hand[1].equals("20")) {
                // For this hand the order matters too: the king must come before the ace.
                assertEquals(expected, actual, "king first");
            }
        }
    }
}
