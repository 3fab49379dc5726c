/*
 * Checks Piece and PatternTable directly, without the emulator. Pattern cells are read through
 * getPrimary and getSecondary, as column and row offsets for each of four directions. Moves and
 * turns are planned, then committed or reset, and the planned position is what overlap and join
 * checks use. A man, type 1, joins a matching piece only from the side he faces, shown by pending
 * on the man, while a bonus block of type -1 joins on any action.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the pieces: their patterns, moves and turns, and when two of them join. */
public class PieceTest {
    /** A piece placed and turned as the game places a restored one. */
    private static Piece piece(int x, int y, int type, int reversed, int variant, int direction) {
        // Built the same way as Phone.piece builds one in the game's class loader.
        Piece piece = new Piece(x, y);
        piece.type = (byte) type;
        piece.reversed = (byte) reversed;
        // configure after type and reversed, since the pattern it builds depends on them.
        piece.configure((byte) variant);
        piece.direction = (byte) direction;
        piece.resetMove();
        // resetMove, then commitMove, so the planned and committed states match before any step
        // and offset follows the set direction.
        piece.commitMove();
        return piece;
    }

    private static int[][] cells(PatternTable pattern, int direction) {
        // Row 0 holds the column offsets, row 1 the row offsets, one column per cell.
        int[][] cells = new int[2][pattern.count];
        for (byte i = 0; i < pattern.count; i++) {
            cells[0][i] = pattern.getPrimary((byte) direction, i);
            cells[1][i] = pattern.getSecondary((byte) direction, i);
        }
        return cells;
    }

    @Test
    public void configureTurnsThePatternAQuarterAtATime() {
        PatternTable bar = new PatternTable();
        bar.configure((byte) 0);
        assertEquals(5, bar.count);
        // Variant 0 is a five-cell bar in column 2; each quarter turn rotates it in a 5 by 5 box,
        // taking cell (x, y) to (4 - y, x), so (2, 0) becomes (4, 2).
        assertArrayEquals(new int[][] {{2, 2, 2, 2, 2}, {0, 1, 2, 3, 4}}, cells(bar, 0));
        assertArrayEquals(new int[][] {{4, 3, 2, 1, 0}, {2, 2, 2, 2, 2}}, cells(bar, 1));
        assertArrayEquals(new int[][] {{2, 2, 2, 2, 2}, {4, 3, 2, 1, 0}}, cells(bar, 2));
        assertArrayEquals(new int[][] {{0, 1, 2, 3, 4}, {2, 2, 2, 2, 2}}, cells(bar, 3));

        PatternTable six = new PatternTable();
        six.configure((byte) 5);
        assertEquals(6, six.count);
        assertEquals(1, six.topCell);
        assertEquals(3, six.joinCell);
    }

    @Test
    public void configureMirrorsAReversedPatternAndShiftsItsTurnsTheOtherWay() {
        PatternTable hook = new PatternTable();
        hook.configure((byte) 1);
        // The hook's turn is shifted one row: direction 1 takes (x, y) to (4 - y, x + 1), so the
        // first cell (2, 1) becomes (3, 3) rather than (3, 2).
        assertArrayEquals(new int[][] {{2, 2, 2, 2, 1}, {1, 2, 3, 4, 4}}, cells(hook, 0));
        assertArrayEquals(new int[][] {{3, 2, 1, 0, 0}, {3, 3, 3, 3, 2}}, cells(hook, 1));
        assertArrayEquals(new int[][] {{1, 1, 1, 1, 2}, {4, 3, 2, 1, 1}}, cells(hook, 2));
        assertArrayEquals(new int[][] {{0, 1, 2, 3, 3}, {2, 2, 2, 2, 3}}, cells(hook, 3));

        PatternTable reversed = new PatternTable();
        reversed.reversed = 1;
        reversed.configure((byte) 1);
        // Reversed mirrors the columns; direction 1 then takes (x, y) to (5 - y, x), so (2, 1)
        // becomes (4, 2), shifted one column instead of one row.
        assertArrayEquals(new int[][] {{2, 2, 2, 2, 3}, {1, 2, 3, 4, 4}}, cells(reversed, 0));
        assertArrayEquals(new int[][] {{4, 3, 2, 1, 1}, {2, 2, 2, 2, 3}}, cells(reversed, 1));
        assertArrayEquals(new int[][] {{3, 3, 3, 3, 2}, {4, 3, 2, 1, 1}}, cells(reversed, 2));
        assertArrayEquals(new int[][] {{1, 2, 3, 4, 4}, {3, 3, 3, 3, 2}}, cells(reversed, 3));
    }

    @Test
    public void movesAndTurnsArePlannedThenCommittedOrCancelled() {
        Piece piece = piece(5, 3, 0, 0, 0, 0);
        piece.stepLeft();
        piece.stepDown();
        // getX(false) is the planned position after the steps; getX(true) is still the committed
        // 5.
        assertEquals(4, piece.getX(false));
        assertEquals(4, piece.getY(false));
        assertEquals(5, piece.getX(true));
        piece.resetMove();
        assertEquals(5, piece.getX(false));
        assertEquals(3, piece.getY(false));

        // Turning left from 0 wraps to planned direction 3.
        piece.turnLeft();
        assertEquals(3, piece.getDirection(false));
        assertEquals(0, piece.getDirection(true));
        piece.stepRight();
        // Reset dropped the earlier steps, so committing the right step gives x 6, with offset
        // following the direction.
        piece.commitMove();
        assertEquals(6, piece.x);
        assertEquals(3, piece.direction);
        assertEquals(3, piece.offset);
        piece.turnRight();
        // Turning right from 3 wraps back to 0.
        assertEquals(0, piece.getDirection(false));

        // the lying bar starts at its first column and the row of its cells
        assertEquals(6, piece.getMinX());
        // The committed bar at direction 3 lies in pattern row 2, columns 0 to 4, so it starts at
        // 6 + 0 and 3 + 2.
        assertEquals(5, piece.getMinY());
    }

    @Test
    public void isClearOnlyWhenNoCellIsShared() {
        Piece piece = piece(5, 10, 0, 0, 0, 0);
        // With no other piece there is nothing to share.
        assertTrue(piece.isClear(null));
        assertTrue(piece.isClear(piece(4, 10, 1, 0, 0, 0)));
        assertTrue(piece.isClear(piece(12, 10, 1, 0, 0, 0)));
        // The bar at x 5 fills column 7 in rows 10 to 14; the one at x 5, row 13 shares rows 13
        // and 14.
        assertFalse(piece.isClear(piece(5, 13, 1, 0, 0, 0)));
        piece.stepLeft();
        // After stepLeft the planned cells move to column 6, which the piece at x 4 fills.
        assertFalse(piece.isClear(piece(4, 10, 1, 0, 0, 0)));
    }

    @Test
    public void aManJoinsOnlyFromTheSideHeFaces() {
        Piece base = piece(5, 10, 0, 0, 0, 0);
        // the move right, action 0, and the move left, action 1
        Piece man = piece(4, 10, 1, 0, 0, 0);
        man.stepRight();
        assertFalse(man.canMove(base, (byte) 1));
        assertTrue(man.canMove(base, (byte) 0));
        // The join marks only the man, not the base.
        assertEquals(1, man.pending);
        assertEquals(0, base.pending);

        Piece turned = piece(6, 10, 1, 0, 0, 2);
        turned.stepLeft();
        // Turned to direction 2, the man faces the other way, so only a move to the left joins.
        assertFalse(turned.canMove(base, (byte) 0));
        assertTrue(turned.canMove(base, (byte) 1));
        Piece reversed = piece(4, 10, 1, 1, 0, 0);
        reversed.stepRight();
        // A reversed man facing right is not joined by stepping right.
        assertFalse(reversed.canMove(base, (byte) 0));

        // the fall, action 2
        Piece falling = piece(5, 6, 1, 0, 2, 0);
        falling.stepDown();
        assertTrue(falling.canMove(base, (byte) 2));
        assertFalse(falling.canMove(base, (byte) 0));

        // a matching piece that moves into a man marks the man
        Piece man2 = piece(5, 10, 1, 0, 0, 0);
        Piece other = piece(6, 10, 0, 0, 0, 0);
        other.stepLeft();
        assertTrue(other.canMove(man2, (byte) 1));
        // The man is marked even when the base piece is the one that moves.
        assertEquals(0, other.pending);
        assertEquals(1, man2.pending);

        // a bonus block joins anything
        Piece bonus = piece(5, 4, -1, 1, 10, 0);
        bonus.stepDown();
        for (byte action = 0; action < 3; action++) {
            assertTrue(bonus.canMove(base, action));
        }
    }

    @Test
    public void planMovePutsTheJoiningPieceAgainstItsBase() {
        Piece base = piece(5, 10, 0, 0, 0, 0);
        Piece man = piece(4, 10, 1, 0, 0, 0);
        man.stepRight();
        // The man's planned step into the base is taken back, so he stays beside it at x 4.
        man.planMove(base, (byte) 0);
        assertEquals(4, man.getX(false));
        assertEquals(10, man.getY(false));

        Piece turned = piece(6, 10, 1, 0, 0, 2);
        turned.stepLeft();
        turned.planMove(base, (byte) 1);
        assertEquals(6, turned.getX(false));

        Piece falling = piece(5, 6, 1, 0, 2, 0);
        falling.stepDown();
        falling.planMove(base, (byte) 2);
        // The falling piece is placed to rest on the base; its planned row becomes 9.
        assertEquals(9, falling.getY(false));

        // a bonus block goes beside the base's joining cell
        Piece bonus = piece(5, 4, -1, 1, 10, 0);
        bonus.stepDown();
        bonus.planMove(base, (byte) 2);
        // The bonus block's first cell lands one column right of the base's joinCell, in the same
        // row.
        assertEquals(base.projectX(base.joinCell) + 1, bonus.getX(false) + bonus.getPrimary((byte) 0, (byte) 0));
        assertEquals(base.projectY(base.joinCell), bonus.getY(false) + bonus.getSecondary((byte) 0, (byte) 0));
    }

    @Test
    public void aManLyingBesideAMatchingPieceIsBlockedByItOnlyOnTheSideHeFaces() {
        Piece base = piece(5, 13, 0, 0, 0, 0);
        Piece left = piece(4, 13, 1, 0, 0, 0);
        assertTrue(left.isBlockedBy(base));
        // Blocking marks the man as joining.
        assertEquals(1, left.pending);
        assertTrue(base.isBlockedBy(piece(4, 13, 1, 0, 0, 0)));
        // A man at the base's right facing direction 0 does not face it; turning him to 2 or
        // reversing him does.
        assertFalse(piece(6, 13, 1, 0, 0, 0).isBlockedBy(base));
        assertTrue(piece(6, 13, 1, 0, 0, 2).isBlockedBy(base));
        assertTrue(piece(6, 13, 1, 1, 0, 0).isBlockedBy(base));
        assertFalse(piece(4, 13, 1, 0, 0, 1).isBlockedBy(base));
        // A piece of the base's own type beside it is not a man and is not blocked.
        assertFalse(piece(4, 13, 0, 0, 0, 0).isBlockedBy(base));

        // a man lying under a matching piece that lies, facing up to it or away
        Piece lying = piece(5, 10, 0, 0, 0, 1);
        // A man at direction 3 under a lying piece faces up and is blocked; at direction 1 he
        // faces away and is not.
        assertTrue(lying.isBlockedBy(piece(5, 11, 1, 0, 0, 3)));
        assertFalse(lying.isBlockedBy(piece(5, 11, 1, 0, 0, 1)));
    }
}
