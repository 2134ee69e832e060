/*
 * Picks out the cards of a five-card hand that form a scoring combination. evaluate() groups the
 * cards by rank and counts the distinct ranks. From that count it keeps the matched groups, the
 * whole hand for a flush or straight, or a king and ace pair. An empty result means nothing
 * scores.
 */
package com.mibero.rp;

import com.mibero.rp.actors.Card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class HandEvaluator {
    public List<Card> evaluate(List<Card> cards) {
        List<Card> handCards = new ArrayList<Card>();
        Collection<List<Card>> diagram = generateDiagram(cards);
        // Two distinct ranks among five cards means four of a kind or a full house, so the whole
        // hand is kept.
        if (diagram.size() == 2) {
            handCards.addAll(cards);
        } else if (diagram.size() < 5) {
            for (List<Card> sameCards : diagram) {
                if (sameCards.size() > 1) {
                    handCards.addAll(sameCards);
                }
            }
        } else if (isFlushOrStraight(cards)) {
            handCards.addAll(cards);
        } else {
            int ace = -1;
            int king = -1;
            // This branch is reached only when all five ranks differ, and it reads exactly five
            // cards.
            for (int i = 0; i < 5; i++) {
                if (cards.get(i).getValue() == 13) {
                    king = i;
                } else if (cards.get(i).getValue() == 14) {
                    ace = i;
                }
            }
            if (ace != -1 && king != -1) {
                handCards.add(cards.get(king));
                handCards.add(cards.get(ace));
            }
        }
        return handCards;
    }

    private Collection<List<Card>> generateDiagram(List<Card> cards) {
        HashMap<Integer, List<Card>> diagram = new HashMap<Integer, List<Card>>();
        for (Card card : cards) {
            int value = card.getValue();
            List<Card> sameCards;
            if (diagram.containsKey(value)) {
                sameCards = diagram.get(value);
            } else {
                sameCards = new ArrayList<Card>();
                diagram.put(value, sameCards);
            }
            sameCards.add(card);
        }
        return diagram.values();
    }

    private boolean isFlushOrStraight(List<Card> cards) {
        boolean flush = true;
        Card card = cards.get(0);
        char suit = card.getSuit();
        int lowest = card.getValue();
        int highest = lowest;
        int total = 0;
        // Because ranks are distinct here, a spread of exactly four between highest and lowest
        // proves five consecutive ranks.
        for (int i = 0; i < 5; i++) {
            card = cards.get(i);
            if (card.getSuit() != suit) {
                flush = false;
            }
            int value = card.getValue();
            total += value;
            if (lowest > value) {
                lowest = value;
            } else if (highest < value) {
                highest = value;
            }
        }
        // Ace-low straight: A + 2 + 3 + 4 + 5 == 28
        return flush || highest - lowest == 4 || highest == 14 && total == 28;
    }
}
