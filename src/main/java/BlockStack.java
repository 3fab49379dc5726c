/*
 * Runs a falling-piece puzzle level by level. The constructor sets up the board and the first
 * piece. update advances a state machine once per frame from the elapsed time and key bitmasks,
 * and paint draws whatever the current state needs. The falling piece is newBlock and landed
 * pieces live in the static blocks Vector; every move is first tried on the piece, checked against
 * the board bounds and the other pieces, then committed or reset. When a piece ends up against a
 * partner piece, update runs a shaking join animation with sparks, completeJoin scores and removes
 * both, and checkFall lets the rest of the stack fall, possibly starting another join. Images load
 * one step per update during the loading state, and most fields are static and shared with the
 * static helpers, so the constructor must run before update or paint.
 */
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
このファイルはゲーム画面を表すBlockStackクラスを含んでいる。
*/
public final class BlockStack
{

    /**
     * Sets the board geometry from the bar image and the screen size, clears the per-game flags,
     * picks and spawns the first piece, and enters state 0 with loadStep 10, so the next update
     * calls load the remaining sprites one step at a time. score is static and is not reset here,
     * so it carries over from the previous game unless update's game-over path cleared it.
     */
    BlockStack(MainCanvas mainCanvas, int startLevel)
    {

        /**
         * 0 - 画像の読み込み中
         * 1 - ゲーム実行中
         * 2 - ペアの結合中
         * 3 - ゲームオーバー
         * 4 - 次の部品が出るまでの待ち
         * 5 - 積まれた部品の落下処理
         * 7 - 背景のみ表示
         * 8 - 次のレベルへ移行中
         * 9 - レベル開始画面
         */

        paused = false;

        // These three images are loaded on every constructor call: drawPiece and drawBonusJoin
        // read bonusImage, drawStatusBar reads nextBonusImage, and drawSparks reads sparkImage.
        bonusImage = MainCanvas.loadSizedImage(136, 210, 1);
        nextBonusImage = MainCanvas.loadSizedImage(0, 136, 1);
        sparkImage = MainCanvas.loadSizedImage(934, 230, 1);

        // Only the height of barImage is kept; the status bar itself is drawn from barImages,
        // which loadImages fills at step 5.
        Image barImage = MainCanvas.loadSizedImage(743, 191, 1);
        barHeight = barImage.getHeight();
        boardY = 0;
        boardX = 0;
        // The rows fill the screen above the bar in 16-pixel cells, and the pixels left over
        // become boardHeight. If HEIGHT were 320 and the bar 24 pixels high, yCount would be 296 /
        // 16 = 18, boardHeight 320 - 288 = 32, and offsetY 32 - 24 - 1 = 7.
        yCount = (MainCanvas.HEIGHT - barHeight) / 16;
        xCount = 15;
        // Centers the 15 columns of 16-pixel cells horizontally; the result goes negative on a
        // screen narrower than 240 pixels.
        offsetX = (MainCanvas.WIDTH - xCount * 16) / 2;
        boardHeight = MainCanvas.HEIGHT - yCount * 16;
        offsetY = boardHeight - barHeight - 1;

        gameOver = false;
        bNewBlock = false;
        pieceLanded = false;
        pairFound = false;
        joinDuration = 2000;
        fallTimer = 0;
        joinTimer = 0;
        level = startLevel;
        // The fall interval in milliseconds per row: 800 at level 1, 65 less for each level, so
        // 800 - 65 * 4 = 540 at level 5. Only the level-up path in update clamps it to at least 1.
        speed = 800 - 65 * (level - 1);
        System.out.println("SPEED = " + speed);
        System.out.println("New Game. Level = " + level);

        kindStep = 0;
        // Math.abs of nextInt() % 14 gives a row index from 0 to 13, and kindStep 0 starts at that
        // row's first entry.
        kindSequence = (byte)Math.abs(rand.nextInt() % 14);

        blocks = null;
        // The stack of landed pieces, shared with the static collision helpers; reset() sets it to
        // null.
        blocks = new Vector(50, 10);
        newPair = null;
        newBlock = null;
        bonusCount = 0;

        // Must run before spawnPiece, which copies nextPiece into the new piece and then refills
        // it for the preview. It also reads blocks.size(), so blocks has to exist first.
        updateNextPiece();
        spawnPiece();
        scoreStr = new BitmapFont("" + score, 1);

        // State 0 together with loadStep 10 makes the next update calls run loadImages until
        // loadStep reaches 0, after which state 9 shows the level intro.
        state = 0;

        titleStr = null;
        titleStr = new BitmapFont(StringTable.strings[40], 1);
        loadStep = 10;
    }

    /**
     * Releases the static stack, the background and the pixel buffer. The sprite arrays are kept,
     * and loadImages skips any array that is already non-null.
     */
    static void reset()
    {
        blocks = null;
        background = null;
        rgb = null;
    }

    public static void pause()
    {
        // update only calls pause when this flag is false and never clears it itself; resume does.
        paused = true;
    }

    public static void resume()
    {
        paused = false;
    }

    private static void playJoinSound()
    {
        // Math.abs of nextInt() % 2 is 0 or 1, so sound 1 or 2 is played at random.
        SoundManager.play(1 + Math.abs(rand.nextInt() % 2));
    }

    /**
     * Runs one loading step per call, chosen by loadStep, then decrements it. Counting down from
     * the constructor's 10, steps 9, 8, 7, 5 and 3 load sprite arrays and step 1 builds the
     * background, while 10, 6, 4 and 2 fall to default and only count down. The gc and yield run
     * before every step, the empty ones included.
     */
    private void loadImages()
    {
        System.gc();
        Thread.yield();
        switch(loadStep)
        {
        default:
            break;

        case 9:
            // Each array is built only while it is still null. Because these fields are static,
            // the arrays survive from one BlockStack to the next, and later games skip this work.
            if(manPieceImages == null)
            {
                int offsets[] = {
                    8193, 616, 9489, 721, 10210, 746, 8809, 680
                };
                // manPieceImages and manImages each get four images. drawPiece indexes
                // manPieceImages by variant and overlays manImages[0]; the join drawings also use
                // manImages[1] and, for man variants 2 and 3, manImages[variant].
                manPieceImages = createImages(offsets, 2);
            }
            if(manImages == null)
            {
                int offsets[] = {
                    11837, 296, 12133, 268, 11384, 453, 10956, 428
                };
                manImages = createImages(offsets, 2);
            }
            break;

        case 8:
            if(nextKindImages == null)
            {
                int offsets[] = {
                    544, 199, 346, 198
                };
                // Two previews, indexed in drawStatusBar by nextPiece[0] when it is 0 or 1.
                nextKindImages = createImages(offsets, 1);
            }
            break;

        case 7:
            if(pieceImages == null)
            {
                int offsets[] = {
                    0, 587, 587, 611, 1198, 661, 2544, 642, 3813, 742, 4555, 681, 5236, 692, 3186, 627, 
                    1859, 685
                };
                // Nine images, indexed by the variant of type 0 pieces in drawPiece and both join
                // drawings.
                pieceImages = createImages(offsets, 2);
            }
            break;

        case 5:
            if(barImages == null)
            {
                int offsets[] = {
                    743, 191, 1164, 146
                };
                // barImages[0] is the tile repeated along the status bar, and barImages[1] is the
                // strip tiled by drawProgressBar.
                barImages = createImages(offsets, 1);
            }
            break;

        case 3:
            if(partnerImages == null)
            {
                int offsets[] = {
                    5928, 265, 6193, 267, 6460, 254, 6958, 231, 7440, 219, 7659, 269, 7928, 265, 7189, 
                    251, 6714, 244
                };
                // Nine partner figures, indexed by the type 0 piece's variant in drawPairJoin and
                // by partIndex in getX and getY.
                partnerImages = createImages(offsets, 2);
            }
            break;

        case 1:
            // The last real step; createBackground needs barHeight, which the constructor has
            // already set.
            createBackground();
            break;
        }
        loadStep--;
    }

    // Loads the level background and darkens it to a sixth of its brightness.
    private static void createBackground()
    {
        // Levels above 10 reuse the last background: level 12 gives index 10 - 1 = 9, and level 3
        // loads "bg2".
        int index = level <= 10 ? level : 10;
        index--;
        background = null;
        try
        {
            Image img;
            // If the image can't be loaded, background stays null and drawBackground clears the
            // screen instead.
            if((img = MainCanvas.loadImage("bg" + index)) == null)
                return;
            backgroundWidth = img.getWidth();
            // The buffer covers only the region above the status bar, and only that region is read
            // from the image. It is allocated only while null, and it is set back to null after
            // each use.
            if(rgb == null)
                rgb = new int[backgroundWidth * (MainCanvas.HEIGHT - barHeight)];
            img.getRGB(rgb, 0, backgroundWidth, 0, 0, backgroundWidth, MainCanvas.HEIGHT - barHeight);
            // Each channel is masked out, divided by 6 and shifted back, and the alpha byte is
            // dropped. For example, red 0x90, green 0x30 and blue 0xC0 become 0x18, 0x08 and 0x20,
            // giving 0x180820.
            for(int index1 = 0; index1 < rgb.length; index1++)
                rgb[index1] = (((rgb[index1] & 0xff0000) >> 16) / 6 << 16) + ((((rgb[index1] & 0xff00) >> 8) / 6) << 8) + ((rgb[index1] & 0xff) / 6);

            // With processAlpha false, createRGBImage treats every pixel as opaque, so the missing
            // alpha byte doesn't matter.
            background = Image.createRGBImage(rgb, backgroundWidth, MainCanvas.HEIGHT - barHeight, false);
            rgb = null;
            return;
        }
        catch(Exception exception)
        {
            // background was set to null before the try, so any exception leaves the plain-screen
            // fallback in drawBackground.
            System.out.println("!!! Exception in create RGB Image !!!\n" + exception);
            return;
        }
    }

    /**
     * Turns a flat array of pairs into one image per pair by passing each pair, plus index, to
     * MainCanvas.loadSizedImage. Four numbers give two images; the integer division means an odd
     * trailing entry would be ignored.
     */
    private static Image[] createImages(int offsets[], int index)
    {
        Image images[] = new Image[offsets.length / 2];
        for(int j = 0; j < offsets.length / 2; j++)
            images[j] = MainCanvas.loadSizedImage(offsets[2 * j], offsets[2 * j + 1], index);

        return images;
    }

    /**
     * Fills nextPiece with the piece that follows. Slot 0 is the type (-1 for bonus, otherwise 0
     * or 1), slot 1 the reversed flag, and slot 2 the variant. These values reach a Piece only at
     * the next spawnPiece; until then drawStatusBar previews slot 0.
     */
    public final void updateNextPiece()
    {
        // A bonus is offered only when more than four pieces are stacked and bonusCount is
        // positive. nextInt() % 3 ranges from -2 to 2, so the test passes about one time in three.
        // A bonus uses up one bonusCount and does not advance kindStep.
        if(blocks.size() > 4 && bonusCount > 0 && rand.nextInt() % 3 == 0)
        {
            nextPiece[0] = -1;
            nextPiece[1] = 1;
            nextPiece[2] = 10;
            bonusCount--;
            return;
        }
        // When the current row is used up, a new random row starts, so types follow row order; row
        // 2, for example, yields types 1, 1, 0, 0.
        if(kindStep >= kindSequences[kindSequence].length)
        {
            kindStep = 0;
            kindSequence = (byte)Math.abs(rand.nextInt() % 14);
        }
        byte kind = kindSequences[kindSequence][kindStep];
        kindStep++;
        if(kind != 0)
            nextPiece[0] = 1;
        else
            nextPiece[0] = 0;
        // The reversed flag is 0 or 1 with equal odds; getTransform maps 0 to the mirrored
        // transforms.
        if(Math.abs(rand.nextInt() % 2) != 0)
            nextPiece[1] = 0;
        else
            nextPiece[1] = 1;
        // variantCounts is indexed by the type just chosen, so the variant ranges from 0 to
        // variantCounts[type] - 1.
        int variant = Math.abs(rand.nextInt() % PatternTable.variantCounts[nextPiece[0]]);
        nextPiece[2] = (byte)variant;
    }

    public final void spawnPiece()
    {
        // Move flags are cleared so that a key queued for the old piece does not act on the new
        // one.
        bRight = false;
        bLeft = false;
        bTurnLeft = false;
        bTurnRight = false;
        bDrop = false;
        if(newBlock != null)
        {
            // A bonus piece that landed without joining is dropped rather than stacked. After a
            // join, completeJoin has already set newBlock to null, so the joined piece is not
            // added here.
            if(newBlock.type != -1)
                blocks.addElement(newBlock);
            newBlock = null;
        }
        // With xCount 15 the piece starts at column 15 / 2 - 2 = 5, on row boardY - 1 = -1; no
        // check in this class rejects cells above row 0.
        newBlock = new Piece(xCount / 2 - 2, boardY - 1);
        newBlock.type = nextPiece[0];
        newBlock.reversed = nextPiece[1];
        newBlock.configure(nextPiece[2]);
        updateNextPiece();
        // bNewBlock stays true until the first successful downward step, and moveDown and drop
        // treat a blocked first step as game over.
        bNewBlock = true;
        pieceLanded = false;
    }

    private void goLeft()
    {
        // Move pattern shared with goRight, moveDown, drop and turnBlock: step the piece
        // tentatively, check the board bound, check the other pieces, then commit or reset.
        // checkBlockMove direction codes are 0 for right, 1 for left, 2 for down and 3 for a turn.
        newBlock.stepLeft();
        boolean flag = checkMinX(newBlock);
        if(flag)
            flag = checkBlockMove((byte)1, newBlock);
        if(flag)
            newBlock.commitMove();
        else
            newBlock.resetMove();
    }

    private void goRight()
    {
        newBlock.stepRight();
        boolean flag = checkMaxX(newBlock);
        if(flag)
            flag = checkBlockMove((byte)0, newBlock);
        if(flag)
            newBlock.commitMove();
        else
            newBlock.resetMove();
    }

    /**
     * One gravity step. If the step is blocked and findAdjacentPair finds no partner, a piece that
     * never moved ends the game and any other piece sets pieceLanded, so update waits and then
     * spawns the next piece. A found pair sets neither flag, and update starts the join.
     */
    private void moveDown()
    {
        newBlock.stepDown();
        boolean flag = checkMaxY(newBlock);
        if(flag)
            flag = checkBlockMove((byte)2, newBlock);
        if(flag)
        {
            newBlock.commitMove();
            if(bNewBlock)
                bNewBlock = false;
        } else
        {
            newBlock.resetMove();
            if(!findAdjacentPair(newBlock))
            {
                if(bNewBlock)
                    gameOver = true;
                else
                    pieceLanded = true;
            }
        }
    }

    /**
     * Repeats the moveDown step until the piece is blocked, so one update moves it all the way
     * down; the outcome is decided exactly as in moveDown.
     */
    private void drop()
    {
        boolean flag;
        do
        {
            newBlock.stepDown();
            flag = checkMaxY(newBlock);
            if(flag)
                flag = checkBlockMove((byte)2, newBlock);
            if(flag)
            {
                newBlock.commitMove();
                if(bNewBlock)
                    bNewBlock = false;
            } else
            {
                newBlock.resetMove();
                if(!findAdjacentPair(newBlock))
                    if(bNewBlock)
                        gameOver = true;
                    else
                        pieceLanded = true;
            }
        } while(flag);
    }

    /**
     * After a join, lets each stacked piece fall as far as it can, in Vector order. The first
     * piece that ends up with a partner becomes newBlock and the scan stops, so update's state 5
     * can start that join. Pieces after it are handled on the next pass through state 5.
     */
    private void checkFall()
    {
        Piece piece;
        for(Enumeration enumeration = blocks.elements(); enumeration.hasMoreElements();)
        {
            piece = (Piece)enumeration.nextElement();
            do
            {
                piece.stepDown();
                boolean flag = checkMaxY(piece);
                if(flag)
                    flag = checkBlockMove((byte)2, piece);
                if(flag)
                {
                    piece.commitMove();
                    continue;
                }
                piece.resetMove();
                // checkFall never sets gameOver or pieceLanded, so only the pair test matters once
                // a stacked piece stops.
                findAdjacentPair(piece);
                break;
            } while(true);
            if(pairFound)
            {
                // Making the stacked piece newBlock lets completeJoin remove it from blocks and
                // lets updateSparks and drawJoin locate it.
                newBlock = piece;
                return;
            }
        }

    }

    private void turnBlock(int direction)
    {
        // Direction 1 turns left and 0 turns right. All three bounds are checked because a
        // rotation can push cells out on either side or at the bottom. Code 3 makes checkBlockMove
        // reject a conflict without looking for a partner.
        if(direction == 1)
            newBlock.turnLeft();
        else
        if(direction == 0)
            newBlock.turnRight();
        boolean flag = checkMaxY(newBlock);
        if(flag)
            flag = checkMaxX(newBlock);
        if(flag)
            flag = checkMinX(newBlock);
        if(flag)
            flag = checkBlockMove((byte)3, newBlock);
        if(flag)
            newBlock.commitMove();
        else
            newBlock.resetMove();
    }

    /**
     * Returns true when the tentative move leaves block clear of every other piece. A conflict
     * with a same-type piece always blocks. Conflicts with pieces of the other type also block,
     * but when exactly one of them accepts the move through canMove, and the move is not a turn,
     * the move is replanned against that piece. In that case pairFound and newPair are set, and
     * the method returns false so the caller takes its blocked path.
     */
    private boolean checkBlockMove(byte direction, Piece block)
    {
        boolean flag = true;
        byte pairCount = 0;
        for(Enumeration enumeration = blocks.elements(); enumeration.hasMoreElements();)
        {
            Piece other;
            if((other = (Piece)enumeration.nextElement()) == block)
                continue;
            // Pieces of the same type never pair, so any conflict with one ends the check at once.
            if(other.type == block.type)
            {
                flag = block.isClear(other);
                if(!flag)
                    return flag;
            }
        }

        if(flag)
        {
            for(Enumeration enumeration = blocks.elements(); enumeration.hasMoreElements();)
            {
                Piece other;
                boolean clear;
                // Same-type pieces are skipped because the first loop already cleared them. clear
                // is only evaluated for the other type, so flag can only be set to false here.
                if((other = (Piece)enumeration.nextElement()).type == block.type || (clear = block.isClear(other)))
                    continue;
                flag = clear;
                // A turn never joins: the first conflict rejects it.
                if(direction == 3)
                    break;
                if(block.canMove(other, direction))
                {
                    pairCount++;
                    // A second candidate cancels the join, and the move is simply blocked.
                    if(pairCount > 1)
                        break;
                    newPair = other;
                }
            }
        }
        if(pairCount == 1)
        {
            pairFound = true;
            block.planMove(newPair, direction);
            // A bonus block (type -1) skips the re-check after planMove. For other blocks, the
            // bound in the direction of the move is tested, then every piece except block and
            // newPair must be clear.
            if(block.type != -1)
            {
                switch(direction)
                {
                default:
                    break;

                case 0:
                    flag = checkMaxX(block);
                    break;

                case 1:
                    flag = checkMinX(block);
                    break;

                case 2:
                    flag = checkMaxY(block);
                    break;
                }
                if(flag)
                {
                    for(Enumeration enumeration = blocks.elements(); enumeration.hasMoreElements();)
                    {
                        Piece other;
                        if((other = (Piece)enumeration.nextElement()) != block && other != newPair && !(flag = block.isClear(other)))
                        {
                            pairFound = false;
                            break;
                        }
                    }
                } else
                {
                    pairFound = false;
                }
            }
            // Once confirmed, the planned position is committed and false is returned, so the
            // caller does not commit it as an ordinary free move.
            if(pairFound)
            {
                block.commitMove();
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Finds the first piece, in Vector order, that blocks the given one; no type test is made
     * here. That piece becomes newPair and pairFound is set. When nothing blocks, it returns false
     * and leaves pairFound unchanged.
     */
    private static boolean findAdjacentPair(Piece block)
    {
        boolean flag = false;
        for(Enumeration enumeration = blocks.elements(); enumeration.hasMoreElements();)
        {
            Piece other;
            boolean same = block == (other = (Piece)enumeration.nextElement());
            flag = !same && block.isBlockedBy(other);
            if(flag)
            {
                newPair = other;
                pairFound = true;
                break;
            }
        }

        return flag;
    }

    private static boolean checkMinX(Piece block)
    {
        boolean flag = true;
        // Each cell's x is the piece's getX(false) plus that cell's getPrimary offset for the
        // direction, and it must be at least boardX. The loop body is empty: the loop stops at the
        // first failing cell with false, and a piece with count 0 passes.
        for(int j = 0; j < block.count && (flag = block.getX(false) + block.getPrimary((byte)block.getDirection(false), (byte)j) >= boardX); j++);
        return flag;
    }

    private static boolean checkMaxX(Piece block)
    {
        boolean flag = true;
        // Same per-cell test as checkMinX, but each x must be below xCount, so with 15 columns the
        // largest allowed cell column is 14.
        for(int j = 0; j < block.count && (flag = block.getX(false) + block.getPrimary((byte)block.getDirection(false), (byte)j) < xCount); j++);
        return flag;
    }

    private static boolean checkMaxY(Piece block)
    {
        boolean flag = true;
        // Uses getY(false) plus getSecondary and requires each cell to be above row yCount. There
        // is no top-edge check, so the spawn row -1 passes.
        for(int j = 0; j < block.count && (flag = block.getY(false) + block.getSecondary((byte)block.getDirection(false), (byte)j) < yCount); j++);
        return flag;
    }

    protected final void paint(Graphics graphics)
    {
        // The helpers leave narrowed clips behind (drawStatusBar ends with the preview clip), so
        // the full screen is restored before drawing.
        graphics.setClip(0, 0, MainCanvas.WIDTH, MainCanvas.HEIGHT);
        // Playing, waiting, settling and the intro draw the stack and the falling piece, and the
        // intro also blinks the title. The join state leaves newPair out of the stack and hands
        // both joining pieces to drawJoin. Game over draws the stack and the title. Sparks are
        // drawn in every state except loading, and the status bar in every state except loading
        // and level transition.
        switch(state)
        {
        default:
            break;

        case 0:
            drawLoading(graphics);
            break;

        case 1:
        case 4:
        case 5:
        case 9:
        {
            drawBackground(graphics);
            Enumeration enumeration = blocks.elements();
            while(enumeration.hasMoreElements()) 
                drawPiece(graphics, (Piece)enumeration.nextElement());
            drawPiece(graphics, newBlock);
            if(state == 9 && blinkTimer <= 200 && titleStr != null)
                titleStr.draw(graphics, 120, 161 - boardHeight, Graphics.TOP | Graphics.HCENTER);
            break;
        }

        case 2:
        {
            drawBackground(graphics);
            Enumeration enumeration = blocks.elements();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                Piece piece;
                // newPair is drawn by drawJoin instead, with its shake and figure.
                if((piece = (Piece)enumeration.nextElement()) != newPair || state != 2)
                    drawPiece(graphics, piece);
            } while(true);
            drawJoin(graphics, newBlock, newPair);
            break;
        }

        case 3:
        {
            drawBackground(graphics);
            Enumeration enumeration = blocks.elements();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                Piece piece;
                if((piece = (Piece)enumeration.nextElement()) != newPair || state != 2)
                    drawPiece(graphics, piece);
            } while(true);
            if(titleStr != null)
                titleStr.draw(graphics, 120, 161 - boardHeight, Graphics.TOP | Graphics.HCENTER);
            break;
        }

        case 7:
            drawBackground(graphics);
            break;

        case 8:
            drawBackground(graphics);
            break;
        }
        if(sparksActive && state != 0)
            drawSparks(graphics);
        if(state != 0 && state != 8)
            drawStatusBar(graphics);
    }

    private static void drawSparks(Graphics graphics)
    {
        if(sparkImage != null)
        {
            for(int j = 0; j < 12; j++)
                if(sparkFrame[j] >= 0)
                {
                    // sparkImage is a strip of frames side by side, and frameOffsets gives each
                    // frame's left edge, the next entry being its right edge. For frame 2 the
                    // width is 27 - 16 = 11: the clip starts at sparkX - 5 and the strip is drawn
                    // at sparkX - 5 - 16, so only that frame shows.
                    int frameWidth = frameOffsets[sparkFrame[j] + 1] - frameOffsets[sparkFrame[j]];
                    graphics.setClip(sparkX[j] - (frameWidth >> 1), 0, frameWidth, MainCanvas.HEIGHT);
                    // Intersecting with the screen keeps a spark near an edge from pushing the
                    // clip outside it.
                    graphics.clipRect(0, 0, MainCanvas.WIDTH, MainCanvas.HEIGHT);
                    graphics.drawImage(sparkImage, sparkX[j] - (frameWidth >> 1) - frameOffsets[sparkFrame[j]], sparkY[j], Graphics.VCENTER | Graphics.LEFT);
                }

        }
        // Restores the full-screen clip for the status bar drawn next.
        graphics.setClip(0, 0, MainCanvas.WIDTH, MainCanvas.HEIGHT);
    }

    private static void drawBackground(Graphics graphics)
    {
        if(background != null)
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        else
            MainCanvas.clearScreen(graphics);
    }

    /**
     * Up to level 10, the bar tile covers 60 pixels at each edge, leaving a 120-pixel panel from x
     * 59 for the progress bar. Above level 10 the tile spans the full width and no progress bar is
     * shown. The score is drawn top-left, and a preview of the next piece's kind, or the bonus
     * image, is centered at (228, 12).
     */
    private void drawStatusBar(Graphics graphics)
    {
        if(level <= 10)
        {
            // i takes the values 0, 8, …, 56: eight tiles per side, with the right-hand tiles
            // anchored by their right edge.
            for(int i = 0; i < 60; i += 8)
            {
                graphics.drawImage(barImages[0], i, MainCanvas.HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(barImages[0], MainCanvas.WIDTH - i, MainCanvas.HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
            }

            graphics.setClip(0, 0, MainCanvas.WIDTH, MainCanvas.HEIGHT);
            graphics.setColor(0xff75d8);
            graphics.fillRect(59, MainCanvas.HEIGHT - barHeight, 120, barHeight - 1);
            graphics.setColor(0xc00010);
            graphics.drawRect(59, MainCanvas.HEIGHT - barHeight, 119, barHeight - 1);
            drawProgressBar(graphics);
        } else
        {
            for(int j = 0; j < MainCanvas.WIDTH; j += 8)
                graphics.drawImage(barImages[0], j, MainCanvas.HEIGHT, Graphics.BOTTOM | Graphics.LEFT);

        }
        if(scoreStr != null)
            scoreStr.draw(graphics, 5, 6, Graphics.TOP | Graphics.LEFT);
        // nextPiece[0] is -1 for a coming bonus; otherwise 0 or 1 indexes nextKindImages.
        if(nextPiece[0] != -1)
        {
            int imgWidth = nextKindImages[nextPiece[0]].getWidth();
            int imgHeight = nextKindImages[nextPiece[0]].getHeight();
            // The clip matches the preview's box around its center point; it is left set, and
            // paint resets it on the next frame.
            graphics.setClip(228 - (imgWidth >> 1), 12 - (imgHeight >> 1), imgWidth, imgHeight);
            graphics.drawImage(nextKindImages[nextPiece[0]], 228, 12, Graphics.VCENTER | Graphics.HCENTER);
        } else
        {
            int imgWidth = nextBonusImage.getWidth();
            int imgHeight = nextBonusImage.getHeight();
            graphics.setClip(228 - (imgWidth >> 1), 12 - (imgHeight >> 1), imgWidth, imgHeight);
            graphics.drawImage(nextBonusImage, 228, 12, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // Level progress bar.
    private static void drawProgressBar(Graphics graphics)
    {
        // Scales levelScore to 0..117 pixels against the threshold update uses for a level-up, (8
        // + 3(level - 1)) * (10 + 10(level - 1)). At level 1 the threshold is 80, and a levelScore
        // of 40 gives 40 * 117 / 8 / 10 = 58 pixels; the clamp keeps overshoot at 117.
        int len;
        if((len = levelScore * 117 / (8 + 3 * (level - 1)) / (10 + 10 * (level - 1))) > 117)
            len = 117;
        int emptylen = barImages[1].getWidth() - 1;
        // Copies overlap by one column: each is clipped to width - 1 and to len, stepping by
        // emptylen.
        for(int x = 0; x < len; x += emptylen)
        {
            graphics.setClip(x + 60, 298, emptylen, MainCanvas.HEIGHT);
            graphics.clipRect(60, 298, len, MainCanvas.HEIGHT);
            graphics.drawImage(barImages[1], x + 60, 298, Graphics.TOP | Graphics.LEFT);
        }

        // A one-pixel clip at x 60 + len shows only the image's last column, drawn at the end of
        // the bar.
        graphics.setClip(60 + len, 298, 1, MainCanvas.HEIGHT);
        graphics.drawImage(barImages[1], (60 + len) - emptylen, 298, Graphics.TOP | Graphics.LEFT);
    }

    private void drawJoin(Graphics graphics, Piece block, Piece pair)
    {
        // Does nothing if either piece is null. A bonus newBlock (type -1) is drawn by
        // drawBonusJoin; any other is drawn by drawPairJoin.
        if(block == null || pair == null)
            return;
        if(block.type != -1)
        {
            drawPairJoin(graphics, block, pair);
            return;
        } else
        {
            drawBonusJoin(graphics, block, pair);
            return;
        }
    }

    /**
     * Draws the partner piece with its rotation and mirror, then the bonus image offset by
     * -shakeOffset on both axes. A type 1 partner stays still and gets manImages[0] when
     * shakeOffset is positive, otherwise manImages[1] with 13 subtracted from its x shift. Any
     * other partner jitters diagonally by +shakeOffset, opposite to the bonus image.
     */
    private void drawBonusJoin(Graphics graphics, Piece block, Piece pair)
    {
        int xs[] = {
            0, 0
        };
        int ys[] = {
            0, 0
        };
        byte type = pair.type;
        byte rotation = (byte)pair.getDirection(true);
        byte flip = pair.reversed;
        byte variant = pair.variant;
        int transform = getTransform(flip, rotation);
        xs[0] = 16 * pair.getMinX() + offsetX;
        ys[0] = 16 * pair.getMinY() + offsetY;
        Image image;
        if(type == 1)
        {
            image = manPieceImages[variant];
        } else
        {
            xs[0] += shakeOffset;
            ys[0] += shakeOffset;
            image = pieceImages[variant];
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, xs[0], ys[0], Graphics.TOP | Graphics.LEFT);
        if(type == 1)
        {
            int dx = 0;
            Image manImage;
            if(shakeOffset > 0)
            {
                manImage = manImages[0];
            } else
            {
                manImage = manImages[1];
                dx = 13;
            }
            // The part index selects manImages[0] or [1] for getX and getY, matching the figure
            // image chosen above.
            xs[1] = xs[0] + getX(type == 1 ? manPieceImages[variant] : pieceImages[variant], true, (byte)(shakeOffset > 0 ? 0 : 1), m_shiftXComplexRotated[variant] - dx, m_shiftYComplexRotated[variant], rotation, flip);
            ys[1] = ys[0] + getY(type == 1 ? manPieceImages[variant] : pieceImages[variant], true, (byte)(shakeOffset > 0 ? 0 : 1), m_shiftXComplexRotated[variant] - dx, m_shiftYComplexRotated[variant], rotation, flip);
            graphics.drawRegion(manImage, 0, 0, manImage.getWidth(), manImage.getHeight(), transform, xs[1], ys[1], Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(bonusImage, 16 * block.getMinX() + offsetX - shakeOffset, 16 * block.getMinY() + offsetY - shakeOffset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The piece whose type is nonzero is treated as man and the other as partner. The two pieces
     * shake horizontally in opposite directions, and a figure is drawn over each: manImages[1]
     * (shift reduced by 13) when man.pending is nonzero, otherwise manImages[0], and
     * partnerImages[variant2] over the other piece. Man variants 2 and 3 add manImages[variant1],
     * but only when the two rotations differ by exactly 2.
     */
    private void drawPairJoin(Graphics graphics, Piece block, Piece pair)
    {
        int manX[] = {
            0, 0, 0
        };
        int manY[] = {
            0, 0, 0
        };
        int otherX[] = {
            0, 0, 0
        };
        int otherY[] = {
            0, 0, 0
        };
        Piece man;
        Piece other;
        if(block.type != 0)
        {
            man = block;
            other = pair;
        } else
        {
            other = block;
            man = pair;
        }
        byte rotation1 = (byte)man.getDirection(true);
        byte flip1 = man.reversed;
        byte variant1 = man.variant;
        byte rotation2 = (byte)other.getDirection(true);
        byte flip2 = other.reversed;
        byte variant2 = other.variant;
        Image manPieceImage = manPieceImages[variant1];
        Image pieceImage = pieceImages[variant2];
        int dx = 0;
        Image manImage;
        if(man.pending != 0)
        {
            manImage = manImages[1];
            dx = 13;
        } else
        {
            manImage = manImages[0];
        }
        Image partnerImage = partnerImages[variant2];
        Image extraImage;
        if(variant1 > 1)
            extraImage = manImages[variant1];
        else
            extraImage = null;
        int transform1 = getTransform(flip1, rotation1);
        int transform2 = getTransform(flip2, rotation2);
        // Index 0 of each array is the piece's top-left pixel, index 1 its figure, and index 2 the
        // extra man figure. Each figure position is the piece position plus a getX/getY offset.
        manX[0] = 16 * man.getMinX() + offsetX + shakeOffset;
        manY[0] = 16 * man.getMinY() + offsetY;
        otherX[0] = 16 * other.getMinX() + offsetX - shakeOffset;
        otherY[0] = 16 * other.getMinY() + offsetY;
        manX[1] = manX[0] + getX(manPieceImages[variant1], true, (byte)(man.pending != 0 ? 1 : 0), m_shiftXComplexRotated[variant1] - dx, m_shiftYComplexRotated[variant1], rotation1, flip1);
        manY[1] = manY[0] + getY(manPieceImages[variant1], true, (byte)(man.pending != 0 ? 1 : 0), m_shiftXComplexRotated[variant1] - dx, m_shiftYComplexRotated[variant1], rotation1, flip1);
        otherX[1] = otherX[0] + getX(pieceImages[variant2], false, variant2, m_shiftXComplex[variant2], m_shiftYComplex[variant2], rotation2, flip2);
        otherY[1] = otherY[0] + getY(pieceImages[variant2], false, variant2, m_shiftXComplex[variant2], m_shiftYComplex[variant2], rotation2, flip2);
        if(extraImage != null)
        {
            manX[2] = manX[0] + getX(manPieceImages[variant1], true, variant1, m_shiftXRotatedAdd[variant1], m_shiftYRotatedAdd[variant1], rotation1, flip1);
            manY[2] = manY[0] + getY(manPieceImages[variant1], true, variant1, m_shiftXRotatedAdd[variant1], m_shiftYRotatedAdd[variant1], rotation1, flip1);
        }
        // Both pieces are drawn before any figure, so the figures sit on top.
        graphics.drawRegion(manPieceImage, 0, 0, manPieceImage.getWidth(), manPieceImage.getHeight(), transform1, manX[0], manY[0], Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(pieceImage, 0, 0, pieceImage.getWidth(), pieceImage.getHeight(), transform2, otherX[0], otherY[0], Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(manImage, 0, 0, manImage.getWidth(), manImage.getHeight(), transform1, manX[1], manY[1], Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(partnerImage, 0, 0, partnerImage.getWidth(), partnerImage.getHeight(), transform2, otherX[1], otherY[1], Graphics.TOP | Graphics.LEFT);
        if(extraImage != null && (rotation1 + 2 == rotation2 || rotation1 == rotation2 + 2))
            graphics.drawRegion(extraImage, 0, 0, extraImage.getWidth(), extraImage.getHeight(), transform1, manX[2], manY[2], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the x offset of a part image inside a piece image drawn with getTransform(flip,
     * rotation), where (shiftX, shiftY) is the part's unrotated offset. When flip is 0, shiftX is
     * first mirrored from the right edge. Rotation 0 keeps that value, 1 uses height - partHeight
     * - shiftY, 2 uses width - partWidth - l, and 3 uses shiftY. Example: a 40×20 piece, a 10×8
     * part, shift (5, 3), flip 1 and rotation 2 give 40 - 10 - 5 = 25.
     */
    private static int getX(Image image, boolean bMan, byte partIndex, int shiftX, int shiftY, byte rotation, byte flip)
    {
        Image partImage = bMan ? manImages[partIndex] : partnerImages[partIndex];
        // A missing image is logged and treated as offset 0, so drawing continues.
        if(partImage == null || image == null)
        {
            System.out.println("bMan = " + bMan + "; img2 = " + partImage + "; img1 = " + image + "; type = " + partIndex);
            return 0;
        }
        int k = 0;
        int l = shiftX;
        if(flip == 0)
            l = image.getWidth() - partImage.getWidth() - shiftX;
        switch(rotation)
        {
        case 0:
            k = l;
            break;

        case 1:
            k = image.getHeight() - partImage.getHeight() - shiftY;
            break;

        case 2:
            k = image.getWidth() - partImage.getWidth() - l;
            break;

        case 3:
            k = shiftY;
            break;

        default:
            k = 0;
            break;
        }
        return k;
    }

    /**
     * Companion to getX with the same mirroring. Rotation 0 uses shiftY, 1 uses l, 2 uses height -
     * partHeight - shiftY, and 3 uses width - partWidth - l. For the same 40×20 piece, 10×8 part
     * and shift (5, 3) with flip 1: rotation 2 gives 20 - 8 - 3 = 9, and rotation 1 gives 5.
     */
    private static int getY(Image image, boolean bMan, byte partIndex, int shiftX, int shiftY, byte rotation, byte flip)
    {
        Image partImage = bMan ? manImages[partIndex] : partnerImages[partIndex];
        int k = 0;
        int l = shiftX;
        if(flip == 0)
            l = image.getWidth() - partImage.getWidth() - shiftX;
        switch(rotation)
        {
        case 0:
            k = shiftY;
            break;

        case 1:
            k = l;
            break;

        case 2:
            k = image.getHeight() - partImage.getHeight() - shiftY;
            break;

        case 3:
            k = image.getWidth() - partImage.getWidth() - l;
            break;

        default:
            k = 0;
            break;
        }
        return k;
    }

    /**
     * Chooses the image by type: bonusImage for -1, drawn without transform; pieceImages for 0;
     * manPieceImages for any other type, with the manImages[0] figure on top. The pixel position
     * is the piece's minimum cell times 16 plus the board offsets.
     */
    private void drawPiece(Graphics graphics, Piece block)
    {
        if(block == null)
            return;
        byte type = block.type;
        byte variant = block.variant;
        Image image;
        if(type == -1)
            image = bonusImage;
        else
        if(type == 0)
            image = pieceImages[variant];
        else
            image = manPieceImages[variant];
        int i = block.getMinX() * 16 + offsetX;
        int j = block.getMinY() * 16 + offsetY;
        if(type != -1)
        {
            byte rotation = (byte)block.getDirection(true);
            byte flip = block.reversed;
            int transform = getTransform(flip, rotation);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, i, j, Graphics.TOP | Graphics.LEFT);
            if(type != 0)
            {
                int manX = i + getX(image, true, (byte)0, m_shiftXComplexRotated[variant], m_shiftYComplexRotated[variant], rotation, flip);
                int manY = j + getY(image, true, (byte)0, m_shiftXComplexRotated[variant], m_shiftYComplexRotated[variant], rotation, flip);
                graphics.drawRegion(manImages[0], 0, 0, manImages[0].getWidth(), manImages[0].getHeight(), transform, manX, manY, Graphics.TOP | Graphics.LEFT);
            }
        } else
        {
            graphics.drawImage(image, i, j, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Maps the mirror flag and rotation to a drawRegion transform.
    private static int getTransform(byte flip, byte rotation)
    {
        // Any rotation other than 1, 2 or 3 gets the unrotated transform; flip 0 selects the
        // mirrored set and any other flip value the plain set.
        int i = 0;
        if(flip == 0)
            if(rotation == 1)
                i = Sprite.TRANS_MIRROR_ROT90;
            else
            if(rotation == 2)
                i = Sprite.TRANS_MIRROR_ROT180;
            else
            if(rotation == 3)
                i = Sprite.TRANS_MIRROR_ROT270;
            else
                i = Sprite.TRANS_MIRROR;
        else
        if(rotation == 1)
            i = Sprite.TRANS_ROT90;
        else
        if(rotation == 2)
            i = Sprite.TRANS_ROT180;
        else
        if(rotation == 3)
            i = Sprite.TRANS_ROT270;
        else
            i = Sprite.TRANS_NONE;
        return i;
    }

    private void drawLoading(Graphics graphics)
    {
        graphics.setColor(0x6f380c);
        graphics.fillRect(0, 0, MainCanvas.WIDTH, MainCanvas.HEIGHT);
        graphics.setColor(0xffffff);
        // The box sits 10 pixels below the title's line.
        int i = 161 - boardHeight + BitmapFont.lineHeights[1] + 10;
        if(titleStr != null)
            titleStr.draw(graphics, 120, i - BitmapFont.lineHeights[1] - 10, Graphics.TOP | Graphics.HCENTER);
        graphics.drawLine(81, i, 81, i + 10);
        graphics.drawLine(81, i, 158, i);
        graphics.drawLine(158, i, 158, i + 10);
        graphics.drawLine(81, i + 10, 158, i + 10);
        graphics.setColor(0xff75d8);
        // The fill width is (11 - loadStep) * 7 - 1: 6 pixels at loadStep 10, 69 at 1, and 76 at
        // 0, which is the whole interior between the box lines at x 81 and 158.
        graphics.fillRect(82, i + 1, (10 - loadStep + 1) * 7 - 1, 9);
    }

    /**
     * Advances one frame. It counts down the repeat and turn timers, turns key bitmasks into move
     * flags, runs the current state's step, and then moves the sparks. Right, left, drop, turn and
     * pause are tested in that order, and at most one of them is triggered per call.
     */
    public final void update(int elapsed, int keysHeld, int keysPressed, int keysReleased)
    {
        if(repeatDelay > 0)
            repeatDelay -= elapsed;
        if(turnDelay > 0)
            turnDelay -= elapsed;
        // Loading and level transition skip this input mapping, although state 8 reads keysPressed
        // itself.
        if(state != 0 && state != 8)
        {
            // Bits in 0x2008 drive right moves, 0x804 left moves, 0x8002 drop, 0x1080 turning
            // (read from keysHeld) and 0x20 pause.
            if((keysPressed & 0x2008) != 0)
            {
                rightHeld = true;
                rightRepeat = 0;
                repeatDelay = 0;
            }
            if((keysPressed & 0x804) != 0)
            {
                leftHeld = true;
                leftRepeat = 0;
                repeatDelay = 0;
            }
            // Auto-repeat: a fresh press moves at once and sets a 200 ms delay. While the key
            // stays held, each expired delay gives another move, up to a count of three. After
            // that repeatDelay is no longer set and the move fires on every update: press, +200
            // ms, +400 ms, then every call.
            if((keysPressed & 0x2008) == 0 && ((keysHeld & 0x2008) == 0 || repeatDelay > 0 && rightRepeat < 3 || !rightHeld))
            {
                if((keysPressed & 0x804) == 0 && ((keysHeld & 0x804) == 0 || repeatDelay > 0 && leftRepeat < 3 || !leftHeld))
                {
                    if((keysPressed & 0x8002) != 0)
                    {
                        bDrop = true;
                    } else
                    {
                        // While the key is held, a turn is queued every 400 ms; update only ever
                        // sets bTurnRight.
                        if((keysHeld & 0x1080) != 0 && turnDelay <= 0)
                        {
                            turnDelay = 400;
                            bTurnRight = true;
                        } else
                        if((keysPressed & 0x20) != 0 && !paused && state != 3 && state != 0 && state != 8 && state != 9)
                            pause();
                    }
                } else
                {
                    bLeft = true;
                    if(leftRepeat < 3)
                    {
                        leftRepeat++;
                        repeatDelay = 200;
                    }
                }
            } else
            {
                bRight = true;
                if(rightRepeat < 3)
                {
                    rightRepeat++;
                    repeatDelay = 200;
                }
            }
            if((keysReleased & 0x2008) != 0)
                rightHeld = false;
            if((keysReleased & 0x804) != 0)
                leftHeld = false;
        }
        switch(state)
        {
        default:
            break;

        case 0:
            // The call that finds loadStep at 0 switches to the level intro. titleStr is rebuilt
            // with the level number on every loading frame.
            if(loadStep > 0)
                loadImages();
            else
                state = 9;
            titleStr = null;
            titleStr = new BitmapFont(StringTable.strings[15] + level, 1);
            sparksActive = false;
            break;

        case 1:
            fallTimer += elapsed;
            // Gravity takes precedence: on an update where fallTimer reaches speed, any queued
            // move waits until the next call. With speed 800 and 50 ms frames, the piece drops on
            // every 16th update.
            if(fallTimer >= speed)
            {
                moveDown();
                fallTimer = 0;
            } else
            if(bLeft)
            {
                goLeft();
                bLeft = false;
            } else
            if(bRight)
            {
                goRight();
                bRight = false;
            } else
            if(bTurnLeft)
            {
                turnBlock(1);
                bTurnLeft = false;
            } else
            if(bTurnRight)
            {
                turnBlock(0);
                bTurnRight = false;
            } else
            if(bDrop)
            {
                drop();
                bDrop = false;
            }
            // A pair found by any move starts the join, which lasts joinDuration (2000 ms);
            // otherwise a landing starts the wait. gameOver is tested last and takes over the
            // state.
            if(pairFound)
            {
                joinTimer = joinDuration;
                state = 2;
                shakeOffset = -1;
                pairFound = false;
                playJoinSound();
                updateSparks(-1);
            } else
            if(pieceLanded)
            {
                state = 4;
                subStep = 0;
            }
            if(gameOver)
            {
                state = 3;
                MainCanvas.setSoftKeys(StringTable.strings[24], null);
                titleStr = new BitmapFont(StringTable.strings[16], 1);
            }
            break;

        case 2:
            if(joinTimer > 0)
            {
                joinTimer -= elapsed;
                // shakeOffset changes sign every 500 ms of joinTimer: 1999 to 1500 gives 3, which
                // is odd, so 1; 1499 to 1000 gives -1; and so on.
                if(joinTimer / 500 % 2 != 0)
                    shakeOffset = 1;
                else
                    shakeOffset = -1;
                break;
            }
            completeJoin();
            // Level-up requires levelScore at the threshold drawProgressBar fills to, level at
            // most 10, and GMidlet.runningFromSite; otherwise the stack settles in state 5. At
            // level 2 the threshold is (8 + 3) * (10 + 10) = 220.
            if(levelScore >= (8 + 3 * (level - 1)) * (10 + 10 * (level - 1)) && level <= 10 && GMidlet.runningFromSite)
            {
                SoundManager.play(0);
                state = 8;
                level++;
                if(++MainCanvas.levelCount > 10)
                    MainCanvas.levelCount = 10;
                MainCanvas.setSoftKeys(StringTable.strings[24], null);
                subStep = 0;
            } else
            {
                state = 5;
            }
            break;

        case 3:
            if((keysPressed & 0x1090) != 0)
            {
                // Only a positive score is offered to the table; score and levelScore are then
                // cleared for the next game.
                if(score > 0)
                    recordScore();
                score = 0;
                levelScore = 0;
                gameInProgress = false;
                MainCanvas.saveSettings();
                MainCanvas.changeScreen(5, StringTable.strings[18], null);
                titleStr = null;
            }
            break;

        case 4:
            // subStep 0 resets the timer, 1 waits 500 ms, and the call after that spawns the piece
            // and resumes play.
            switch(subStep)
            {
            default:
                spawnPiece();
                fallTimer = 0;
                state = 1;
                break;

            case 0:
                dropWaitTime = 0;
                subStep++;
                break;

            case 1:
                dropWaitTime += elapsed;
                if(dropWaitTime >= 500)
                    subStep++;
                break;
            }
            break;

        case 5:
            // After each join the stack falls again; a new pair restarts the join, and otherwise
            // the wait-then-spawn path follows.
            checkFall();
            if(pairFound)
            {
                joinTimer = joinDuration;
                shakeOffset = -1;
                pairFound = false;
                state = 2;
                updateSparks(-1);
                playJoinSound();
            } else
            {
                pieceLanded = true;
                state = 4;
                subStep = 0;
            }
            break;

        case 8:
            // The subStep 0 branch runs once to reset the board for the new level; later calls
            // wait for a key in 0x1090.
            if(subStep == 0)
            {
                // level has already been incremented, so for levels up to 11, j1 is level - 2.
                // That is the index createBackground used for the level just finished, loaded here
                // without the darkening.
                int j1 = level <= 10 ? level : 11;
                j1 -= 2;
                background = null;
                background = MainCanvas.loadImage("bg" + j1);
                speed = 800 - 65 * (level - 1);
                if(speed <= 0)
                    speed = 1;
                gameOver = false;
                bNewBlock = false;
                pieceLanded = false;
                pairFound = false;
                sparksActive = false;
                blocks.removeAllElements();
                newPair = null;
                newBlock = null;
                updateNextPiece();
                spawnPiece();
                levelScore = 0;
                scoreStr = new BitmapFont("" + score, 1);
                // Each new level adds level - 1 bonus pieces to the pool; reaching level 4 adds 3.
                bonusCount += level - 1;
                subStep++;
            } else
            {
                if((keysPressed & 0x1090) != 0)
                {
                    // Replaces the undimmed image with the darkened background of the new level.
                    createBackground();
                    SoundManager.stopAll();
                    titleStr = null;
                    titleStr = new BitmapFont(StringTable.strings[15] + level, 1);
                    MainCanvas.setSoftKeys(StringTable.strings[24], null);
                    state = 9;
                }
                break;
            }
            break;

        case 9:
            blinkTimer -= elapsed;
            // blinkTimer cycles from 400 down to 0, and paint shows the title while it is at most
            // 200, so the title blinks every 200 ms.
            if(blinkTimer < 0)
                blinkTimer += 400;
            if((keysPressed & 0x1090) != 0)
            {
                // Flags queued during the intro are discarded, so play starts with no pending
                // move.
                bRight = false;
                bLeft = false;
                bDrop = false;
                bTurnRight = false;
                state = 1;
                MainCanvas.setSoftKeys(null, StringTable.strings[29]);
            }
            break;
        }
        // Sparks advance in every state except loading, so the effect can outlast the join until
        // updateSparks ends it.
        if(sparksActive && state != 0)
            updateSparks(elapsed);
    }

    /**
     * Scores the join and removes both pieces. A normal join adds 10 * level; a bonus join adds
     * half, because >> 1 applies to the whole sum, so level 3 gives 30 versus 15. removeElement
     * does nothing for a falling piece that was never added to blocks, and setting newBlock to
     * null keeps spawnPiece from stacking it.
     */
    public final void completeJoin()
    {
        joinTimer = 0;
        shakeOffset = 0;
        if(newBlock.type != -1)
        {
            score += 10 + (level - 1) * 10;
            levelScore += 10 + (level - 1) * 10;
        } else
        {
            score += 10 + (level - 1) * 10 >> 1;
            levelScore += 10 + (level - 1) * 10 >> 1;
        }
        scoreStr = new BitmapFont("" + score, 1);
        if(newPair != null)
            blocks.removeElement(newPair);
        if(newBlock != null)
            blocks.removeElement(newBlock);
        newBlock = null;
        pairFound = false;
    }

    // A negative argument starts the spark effect; otherwise advances it by the elapsed time.
    private void updateSparks(int i)
    {
        // A negative argument places 12 sparks at the center of newBlock's join cell (cell times
        // 16 plus 8), so newBlock must be set. Directions come from l % 8, so sparks 8 to 11 reuse
        // directions 0 to 3, and frame -1 marks a spark not yet shown.
        if(i < 0)
        {
            sparkX = new int[12];
            sparkY = new int[12];
            sparkAge = new int[12];
            sparkFrame = new int[12];
            sparkDir = new int[12];
            for(int l = 0; l < 12; l++)
            {
                sparkX[l] = offsetX + 16 * newBlock.projectX(newBlock.joinCell) + 8;
                sparkY[l] = offsetY + 16 * newBlock.projectY(newBlock.joinCell) + 8;
                sparkAge[l] = 0;
                sparkFrame[l] = -1;
                sparkDir[l] = l % 8;
            }

            sparkTime = 0;
            sparksActive = true;
            return;
        }
        sparkTime += i;
        // The whole effect ends 5000 ms after it starts.
        if(sparkTime > 5000)
        {
            sparksActive = false;
            return;
        }
        // During the join, spark j appears once sparkTime passes j * joinDuration / 12; with 2000
        // ms, that is about every 166 ms.
        if(sparkTime < joinDuration)
        {
            for(int j = 0; j < 12; j++)
                if(sparkTime > (j * joinDuration) / 12 && sparkFrame[j] < 0)
                    sparkFrame[j] = 0;

        }
        // step is elapsed * 240 / 1024 pixels, about 234 pixels per second, so a 50 ms frame moves
        // 11 pixels straight or 7 on each axis diagonally. Direction 0 moves right, 2 down, 4 left
        // and 6 up; the odd directions are the diagonals between them.
        int step = 240 * i >> 10;
        for(int n = 0; n < 12; n++)
            if(sparkFrame[n] >= 0)
            {
                sparkAge[n] += i;
                switch(sparkDir[n])
                {
                default:
                    break;

                case 0:
                    sparkX[n] += step;
                    break;

                case 1:
                    sparkX[n] += (2 * step) / 3;
                    sparkY[n] += (2 * step) / 3;
                    break;

                case 2:
                    sparkY[n] += step;
                    break;

                case 3:
                    sparkX[n] -= (2 * step) / 3;
                    sparkY[n] += (2 * step) / 3;
                    break;

                case 4:
                    sparkX[n] -= step;
                    break;

                case 5:
                    sparkX[n] -= (2 * step) / 3;
                    sparkY[n] -= (2 * step) / 3;
                    break;

                case 6:
                    sparkY[n] -= step;
                    break;

                case 7:
                    sparkX[n] += (2 * step) / 3;
                    sparkY[n] -= (2 * step) / 3;
                    break;
                }
                // The * 240 / 240 cancels exactly, so the frame is 10 * age >> 10, a new frame
                // about every 102 ms; age 250 gives 2500 >> 10 = 2. The cap, frameOffsets.length -
                // 2 = 3, is the last frame in the strip.
                sparkFrame[n] = 10 * sparkAge[n] * 240 / 240 >> 10;
                if(sparkFrame[n] > frameOffsets.length - 2)
                    sparkFrame[n] = frameOffsets.length - 2;
            }

    }

    /**
     * Inserts score into the descending MainCanvas.slotScores table and returns its 1-based rank,
     * or 0 if it beats no entry. On a tie the new score goes above the equal one, and each later
     * entry moves down one slot while the last drops off. When slotNames exists, names move with
     * their scores and the new entry is named with a dd.mm.yy hh:mm timestamp. Example: {500, 300,
     * 100} with score 300 becomes {500, 300, 300}, rank 2.
     */
    public static int recordScore()
    {
        int displaced = -1;
        String displacedName = null;
        int rank = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int shortYear;
        // Two-digit year, zero-padded below 10 when the name is built.
        if(year >= 2000)
            shortYear = year - 2000;
        else
            shortYear = year - 1900;
        for(int slot = 0; slot < MainCanvas.slotScores.length; slot++)
        {
            // displaced below 0 means the score is not placed yet; once it is placed, shifting
            // continues only while the carried value is positive.
            if(displaced > 0)
            {
                int previous = MainCanvas.slotScores[slot];
                MainCanvas.slotScores[slot] = displaced;
                displaced = previous;
                if(MainCanvas.slotNames != null)
                {
                    String previousName = MainCanvas.slotNames[slot];
                    MainCanvas.slotNames[slot] = displacedName;
                    displacedName = previousName;
                }
            }
            if(score >= MainCanvas.slotScores[slot] && displaced < 0)
            {
                displaced = MainCanvas.slotScores[slot];
                MainCanvas.slotScores[slot] = score;
                if(MainCanvas.slotNames != null)
                {
                    displacedName = MainCanvas.slotNames[slot];
                    MainCanvas.slotNames[slot] = (day >= 10 ? "" + day : "0" + day) + "." + (month >= 10 ? "" + month : "0" + month) + "." + (shortYear >= 10 ? "" + shortYear : "0" + shortYear) + " " + (hour >= 10 ? "" + hour : "0" + hour) + ":" + (minute >= 10 ? "" + minute : "0" + minute);
                }
                rank = slot + 1;
            }
        }

        return rank;
    }

    /**
     * One random source for piece kinds, flips, variants, bonus offers and join sounds.
     */
    static Random rand = new Random();
    static boolean paused = false;
    /**
     * Each row is a cycle of piece types for updateNextPiece, where 1 yields type 1 and 0 yields
     * type 0; the random index reaches rows 0 to 13.
     */
    static final byte kindSequences[][] = {
        {
            0, 1, 0, 1
        }, {
            1, 0, 1, 0
        }, {
            1, 1, 0, 0
        }, {
            0, 0, 1, 1
        }, {
            0, 1, 0, 1
        }, {
            1, 0, 1, 0
        }, {
            1, 1, 0, 0, 1, 0
        }, {
            0, 0, 1, 1, 0, 1
        }, {
            1, 1, 0, 1, 0, 0
        }, {
            0, 0, 1, 0, 1, 1
        }, {
            1, 0, 1, 1, 0, 0
        }, {
            0, 1, 0, 0, 1, 1
        }, {
            0, 0, 1, 1, 0, 1
        }, {
            1, 1, 0, 0, 1, 0
        }, {
            1, 1, 0, 0, 1, 0
        }
    };
    /**
     * Partner figure offsets inside type 0 piece images, indexed by variant and passed by
     * drawPairJoin to getX and getY as shiftX and shiftY.
     */
    static final int m_shiftXComplex[] = {
        5, 5, 29, 21, 17, 0, 5, 28, 35
    };
    static final int m_shiftYComplex[] = {
        20, 23, 21, 24, 23, 13, 11, 11, 20
    };
    /**
     * Man figure offsets inside manPieceImages, indexed by variant, used by drawPiece and both
     * join drawings.
     */
    static final int m_shiftXComplexRotated[] = {
        4, 5, 35, 21
    };
    static final int m_shiftYComplexRotated[] = {
        23, 24, 23, 20
    };
    /**
     * Offsets of the extra man figure, read by drawPairJoin only for variants 2 and 3.
     */
    static final int m_shiftXRotatedAdd[] = {
        0, 0, 0, 0
    };
    static final int m_shiftYRotatedAdd[] = {
        0, 0, 37, 35
    };
    /**
     * Left edges of the spark frames in sparkImage plus the right edge of the last one, so five
     * entries describe four frames 7, 9, 11 and 13 pixels wide.
     */
    static final int frameOffsets[];
    /**
     * Position within the current kindSequences row; kindSequence is that row's index.
     */
    private byte kindStep;
    private byte kindSequence;
    private static int speed;
    /**
     * score runs across levels; levelScore restarts at each level and measures progress toward the
     * next one.
     */
    public static int score;
    public static int levelScore;
    public static BitmapFont scoreStr;
    public static int level;
    static BitmapFont titleStr;
    static int blinkTimer;
    static boolean leftHeld;
    static boolean rightHeld;
    /**
     * Milliseconds until the next auto-repeat move; counted down by update and reset on each new
     * press.
     */
    static int repeatDelay;
    static int rightRepeat;
    static int leftRepeat;
    static int turnDelay;
    static int dropWaitTime;
    static int barHeight;
    /**
     * Board bounds in cells: columns boardX to xCount - 1 and rows below yCount.
     */
    static int boardY;
    static int yCount;
    static int boardX;
    static int xCount;
    /**
     * offsetX and offsetY are the pixel origin of cell (0, 0); drawing converts a cell to pixels
     * as cell * 16 + offset.
     */
    private int offsetX;
    private int boardHeight;
    private int offsetY;
    /**
     * -1 or 1 during a join, flipped every 500 ms, and 0 once completeJoin runs.
     */
    private int shakeOffset = 0;
    private static int fallTimer;
    private static int joinTimer;
    private static int joinDuration;
    /**
     * Slot 0 holds the type, slot 1 the reversed flag and slot 2 the variant of the piece that
     * spawnPiece creates next.
     */
    private byte nextPiece[] = {
        0, 0, 0, 0
    };
    /**
     * Bonus pieces still to be offered; each level-up adds level - 1.
     */
    private int bonusCount;
    /**
     * Move requests set by update's input mapping and consumed one per update in state 1.
     */
    static boolean bLeft;
    static boolean bRight;
    static boolean bTurnLeft;
    static boolean bTurnRight;
    static boolean bDrop;
    public static byte state;
    static byte subStep;
    static byte loadStep;
    /**
     * Outcome flags set by the move and fall methods and read by update to pick the next state.
     */
    static boolean gameOver;
    static boolean bNewBlock;
    static boolean pieceLanded;
    static boolean pairFound;
    /**
     * blocks holds landed pieces, newBlock the falling or joining piece, and newPair its partner
     * in the current join.
     */
    public static Vector blocks;
    public static Piece newPair;
    public static Piece newBlock;
    /**
     * Sprite arrays are static, so once loaded they are reused by later BlockStack instances.
     */
    private static Image manPieceImages[];
    private static Image pieceImages[];
    private static Image partnerImages[];
    private static Image manImages[];
    private static Image background;
    static int rgb[];
    static int backgroundWidth;
    private static Image barImages[];
    private static Image nextKindImages[];
    private static Image bonusImage;
    private static Image sparkImage;
    private static Image nextBonusImage;
    public static boolean gameIsLoaded;
    public static boolean loadSavedGame;
    public static boolean gameInProgress;
    /**
     * Spark state: sparksActive gates drawing and updating, sparkTime counts milliseconds since
     * the start, and the arrays hold 12 entries allocated afresh at each start.
     */
    static boolean sparksActive;
    static int sparkTime;
    static int sparkX[];
    static int sparkY[];
    static int sparkDir[];
    static int sparkFrame[];
    static int sparkAge[];

    static 
    {
        // Initial values for the static fields; repeatDelay begins at 200 until the first press
        // resets it.
        frameOffsets = new int[] {
            0, 7, 16, 27, 40
        };
        score = 0;
        levelScore = 0;
        blinkTimer = 0;
        leftHeld = false;
        rightHeld = false;
        repeatDelay = 200;
        rightRepeat = 0;
        leftRepeat = 0;
        turnDelay = 0;
        dropWaitTime = 0;
        joinDuration = 2000;
        gameOver = false;
        bNewBlock = false;
        pieceLanded = false;
        pairFound = false;
        rgb = null;
        backgroundWidth = 0;
        gameIsLoaded = false;
        loadSavedGame = false;
        gameInProgress = false;
        sparksActive = false;
        sparkTime = 0;
    }
}
