/**
 * Keeps a piece's committed cell position and direction beside a planned one, so a move can be
 * checked before it takes effect. Callers plan with the step and turn methods or with planMove,
 * which places this piece beside a base piece, test the plan with isClear or canMove, then call
 * commitMove, which also copies direction into the inherited offset, or resetMove. A piece's cells
 * are x and y plus the inherited getPrimary and getSecondary values for a direction. The contact
 * checks set pending on whichever of the two pieces the matched case selects.
 */
final class Piece extends PatternTable
{
	// coordinates and direction
	public byte x, y, direction;
	
	// planned coordinates and direction
	private byte nextX, nextY, nextDirection;
	
	// set to 1 by the move checks on the piece that has to react
	public byte pending;
	
	/**
	 * The plan starts equal to the committed state, offset 0 matches direction 0, and pending
	 * starts cleared.
	 */
	Piece(int $x, int $y)
	{ x = (byte) $x; y = (byte) $y; offset = 0; direction = 0; nextX = x; nextY = y; nextDirection = direction;  pending = 0; }
	
	// movement
	public final void stepLeft()
	{ nextX = (byte) (x - 1); }
		
	/**
	 * Each step is taken from the committed x or y, not from the plan, so stepping twice before
	 * commitMove still plans one cell; a sideways step and a down step can be combined.
	 */
	public final void stepRight()
	{ nextX = (byte) (x + 1); }
	
	public final void stepDown()
	{ nextY = (byte) (y + 1); }
		
	/**
	 * Turns also start from the committed direction and wrap through 0 to 3, for example 0 turns
	 * left to 3; repeated turns before commit do not add up.
	 */
	public final void turnLeft()
	{ nextDirection = (byte) (direction - 1); if (nextDirection < 0) nextDirection = 3; }
		
	public final void turnRight()
	{ nextDirection = (byte) (direction + 1); if (nextDirection > 3) nextDirection = 0; }
	
	/**
	 * Copying direction into offset matters because every contact check reads offset, not
	 * direction.
	 */
	public final void commitMove()
	{ x = nextX; y = nextY; direction = nextDirection; offset = direction; }
	
	// cancel move
	public final void resetMove()
	{ nextX = x; nextY = y; nextDirection = direction; }
	
	// coordinates
	public final int getX(boolean current)
	{ return current ? x : nextX; }
	
	public final int getY(boolean current)
	{ return current ? y : nextY; }
	
	public final int getDirection(boolean current)
	{ return current ? direction : nextDirection; }
	
	// projections onto the field
	public final int projectX(byte block)
	{ return x + getPrimary(direction, block); }
	
	/**
	 * Projections use the committed position and direction, while the checks compare them with
	 * this piece's planned cells.
	 */
	public final int projectY(byte block)
	{ return y + getSecondary(direction, block); }
	
	/**
	 * Scans the cells under the committed direction for the smallest primary offset; min starts at
	 * 4, so with no cells the result is x + 4.
	 */
	public final int getMinX()
	{
		byte min = 4;
		for (byte i = 0; i < count; i ++)
			if (getPrimary(direction, i) < min)
				min = getPrimary(direction, i);
		return x + min;
	}
	
	/**
	 * Same scan as getMinX on the secondary offsets.
	 */
	public final int getMinY()
	{
		byte min = 4;
		for (byte i = 0; i < count; i ++)
			if (getSecondary(direction, i) < min)
				min = getSecondary(direction, i);
		return y + min;
	}
	
	public final boolean isClear(Piece piece)
	{
		boolean result = true;
		// A missing piece never blocks.
		if (piece == null)
			return true;
		// Quick pass: a planned cell can only collide if it lies in the square from the other
		// piece's committed x, y to x + 4, y + 4 inclusive; for example with the other at (3, 5),
		// a cell at (8, 6) is outside because 8 > 7.
		for (int i = 0; i < count; i ++)
		{
			// 4-bounding box check
			int x, y;
			x = nextX + getPrimary(nextDirection, (byte) i);
			y = nextY + getSecondary(nextDirection, (byte) i);
			if (!(result = (x < piece.getX(true)) || (x > piece.getX(true) + 4) || (y < piece.getY(true)) || (y > piece.getY(true) + 4)))
				break;
		}
		// When every planned cell fell outside that square the exact pass is skipped.
		if (result)
			return result;
		// piece-to-piece check
		result = true;
		// Exact pass compares each planned cell with every committed cell of the other piece; one
		// shared cell makes the move not clear.
		for (byte i = 0; i < count; i ++)
		{
			int x, y;
			x = nextX + getPrimary(nextDirection, i);
			y = nextY + getSecondary(nextDirection, i);
			
			for (byte j = 0; j < piece.count; j ++)
			{
				int Rx = piece.projectX(j);
				int Ry = piece.projectY(j);
				if (!(result = (x != Rx) || (y != Ry)))
					break;
			}
			if (!result)
				return result;
		}
		// there is no catch!
		return result;
	}
	
	/**
	 * Action 0 tests retreat, 1 advance and 2 turn; any other action returns false and leaves both
	 * pending flags untouched.
	 */
	public final boolean canMove(Piece obstacle, byte action)
	{
		boolean result = false;
		switch (action)
		{
			case 0:
				result = canRetreat(obstacle);
				break;
			case 1:
				result = canAdvance(obstacle);
				break;
			case 2:
				result = canTurnAround(obstacle);
				break;
		}
		return result;
	}
	
	/**
	 * Solves for nextX or nextY so a chosen cell of this piece sits beside base's committed join
	 * cell; it reads this piece's nextDirection, so the placement matches any turn already
	 * planned.
	 */
	public final void planMove(Piece base, byte action)
	{
		if (type != -1)
		{
			switch (action)
			{
				// Example: base's join cell at column 6 and the chosen cell's primary offset 1
				// give nextX = 6 - 1 - 1 = 4, so that cell lands on column 5, one left of base;
				// topCell is used unless offset is 3 or equals base.offset.
				case 0:
					if ((offset != 3) && (offset != base.offset))
						nextX = (byte) (base.projectX(base.joinCell) - 1 - getPrimary(nextDirection, topCell));
					else
						nextX = (byte) (base.projectX(base.joinCell) - 1 - getPrimary(nextDirection, joinCell));
					break;
				// Mirrors action 0 one column to the right, with offset 1 taking the place of
				// offset 3.
				case 1:
					if ((offset != 1) && (offset != base.offset))
						nextX = (byte) (base.projectX(base.joinCell) + 1 - getPrimary(nextDirection, topCell));
					else
						nextX = (byte) (base.projectX(base.joinCell) + 1 - getPrimary(nextDirection, joinCell));
					break;
				// Only nextY changes here: the join cell goes one row above base's join row at
				// offset 1 or 3, onto that row when offsets match, one row above it when both join
				// cells share a column, and otherwise onto base's top-cell row.
				case 2:
					if ((offset == 3) || (offset == 1))
					{
						nextY = (byte) (base.projectY(base.joinCell) - getSecondary(nextDirection, joinCell));
						nextY --;
					}
					else if (offset == base.offset)
						nextY = (byte) (base.projectY(base.joinCell) - getSecondary(nextDirection, joinCell));
					else if (base.projectX(base.joinCell) == projectX(joinCell))
						nextY = (byte) (base.projectY(base.joinCell) - 1 - getSecondary(nextDirection, joinCell));
					else
						nextY = (byte) (base.projectY(base.topCell) - getSecondary(nextDirection, joinCell));
					break;
				default:
					break;
			}
		}
		else
		switch (action)
		{
			// Type -1 pieces are placed in both axes by their join cell, on base's join row and
			// one column beside it.
			case 0:
				nextX = (byte) (base.projectX(base.joinCell) - 1 - getPrimary(nextDirection, joinCell));
				nextY = (byte) (base.projectY(base.joinCell) - getSecondary(nextDirection, joinCell));
				break;
			case 1:
				nextX = (byte) (base.projectX(base.joinCell) + 1 - getPrimary(nextDirection, joinCell));
				nextY = (byte) (base.projectY(base.joinCell) - getSecondary(nextDirection, joinCell));
				break;
			// Base offset 1 or 3 puts the join cell directly above base's join cell; base offset 0
			// reversed or 2 not reversed puts it one column left on the same row, and every other
			// case one column right.
			case 2:
				if ((base.offset == 3) || (base.offset == 1))
				{
					nextY = (byte) (base.projectY(base.joinCell) - 1 - getSecondary(nextDirection, joinCell));
					nextX = (byte) (base.projectX(base.joinCell) - getPrimary(nextDirection, joinCell));
				}
				else if (((base.offset == 0) && (base.reversed == 1)) || ((base.offset == 2) && (base.reversed == 0)))
				{
					nextY = (byte) (base.projectY(base.joinCell) - getSecondary(nextDirection, joinCell));
					nextX = (byte) (base.projectX(base.joinCell) - 1 - getPrimary(nextDirection, joinCell));
				}
				else
				{
					nextY = (byte) (base.projectY(base.joinCell) - getSecondary(nextDirection, joinCell));
					nextX = (byte) (base.projectX(base.joinCell) + 1 - getPrimary(nextDirection, joinCell));
				}
				break;
			default:
				break;
		}
	}
		
	/**
	 * Both pending flags are cleared first, so only the case matched here leaves one set; rows
	 * compare the committed y plus the planned direction's offsets. Returns true only for a
	 * matched case or for type -1; type 1 flags this piece, type 0 flags the barrier.
	 */
	private boolean canAdvance(Piece barrier) // base is *this
	{
		// assume the projections form rectangles
		boolean result = false;
		pending = 0;
		barrier.pending = 0;
		// virtual patterns are caught
		if (type == 1)
		{
			// Type 1 is tested only in these reversed and offset combinations; the rest fall
			// through to false.
			if ( ((reversed == 0) && ((offset == 1) || (offset == 2))) || 
				 ((reversed == 1) && ((offset == 0) || (offset == 1))) )
			{
				// A barrier at offset 1 never gives contact; at offset 3 only the join rows must
				// agree.
				if (barrier.offset == 1)
					return false;
				if (barrier.offset == 3)
				{
					if (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, joinCell))
					{
						pending = 1;
						return true;
					}
				}
				else
				{
					// Other barrier offsets need the barrier's join column not left of its top
					// column, then equal join rows or a crossed match where each piece's top row
					// equals the other's join row.
					if (barrier.projectX(barrier.joinCell) < barrier.projectX(barrier.topCell))
						return false;
					if (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, joinCell))
					{
						pending = 1;
						return true;
					}
					if ((barrier.projectY(barrier.topCell) == y + getSecondary(nextDirection, joinCell)) && (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, topCell)))
					{
						pending = 1;
						return true;
					}
				}
			}
		}
		else if (type == 0)
		{
			// Type 0 at offset 3 never matches; a barrier at offset 1, at 2 not reversed or at 0
			// reversed rules contact out.
			if (offset != 3)
			{
				if ((barrier.offset == 1) || ((barrier.reversed == 0) &&(barrier.offset == 2)) || ((barrier.reversed == 1) && (barrier.offset == 0)))
					return false;
				if (offset == 1)
				{
					if (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, joinCell))
					{
						barrier.pending = 1;
						return true;
					}
				}
				else
				{
					// A join cell right of the top cell under the planned direction rules contact
					// out; otherwise the same row tests as for type 1 flag the barrier.
					if (getPrimary(nextDirection, joinCell) > getPrimary(nextDirection, topCell))
						return false;
					if ((barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, joinCell)) || 
						( (barrier.projectY(barrier.topCell) == y + getSecondary(nextDirection, joinCell)) && (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, topCell))))
					{
						barrier.pending = 1;
						return true;
					}
				}
			}
		}
		else if (type == -1)
			result = true;
		return result;
	}
	
	/**
	 * Mirror of canAdvance for the other side: offsets 1 and 3 swap roles and the column
	 * comparisons reverse, with the same clearing, flagging and return rules.
	 */
	private boolean canRetreat(Piece barrier) // base is *this
	{
		// assume the projections form rectangles
		boolean result = false;
		pending = 0;
		barrier.pending = 0;
		// virtual patterns are caught
		if (type == 1)
		{
			if (((reversed == 0) && ((offset == 0) || (offset == 3))) || 
				((reversed == 1) && ((offset == 2) || (offset == 3))) )
			{
				if (barrier.offset == 3)
					return false;
				if (barrier.offset == 1)
				{
					if (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, joinCell))
					{
						pending = 1;
						return true;
					}
				}
				else
				{
					if (barrier.projectX(barrier.joinCell) > barrier.projectX(barrier.topCell))
						return false;
					if ((barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, joinCell)) || 
						((barrier.projectY(barrier.topCell) == y + getSecondary(nextDirection, joinCell)) && (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, topCell))) )
					{
						pending = 1;
						return true;
					}
				}
			}
		}
		else if (type == 0)
		{
			// Type 0 at offset 1 never matches when retreating.
			if (offset != 1)
			{
				if ((barrier.offset == 3) || ((barrier.reversed == 0) && (barrier.offset == 0)) || ((barrier.reversed == 1) && (barrier.offset == 2)))
					return false;
				if (offset == 3)
				{
					if (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, joinCell))
					{
						barrier.pending = 1;
						return true;
					}
				}
				else
				{
					if (getPrimary(nextDirection, joinCell) < getPrimary(nextDirection, topCell))
						return false;
					if ((barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, joinCell)) || 
						( (barrier.projectY(barrier.topCell) == y + getSecondary(nextDirection, joinCell)) && (barrier.projectY(barrier.joinCell) == y + getSecondary(nextDirection, topCell))))
					{
						barrier.pending = 1;
						return true;
					}
				}
			}
		}
		else if (type == -1)
			result = true;
		return result;
	}
	
	/**
	 * Turn contact compares columns: the barrier's committed join column against this piece's join
	 * column from x and the planned direction. Pending flags are cleared first, type 1 flags this
	 * piece, type 0 flags the barrier, and type -1 always returns true.
	 */
	private boolean canTurnAround(Piece barrier) // base is *this
	{
		// assume the projections form rectangles
		boolean result = false;
		pending = 0;
		barrier.pending = 0;
		// virtual patterns are caught
		if (type == 1)
		{
			// For type 1, reversed 1 is handled as a counter-clockwise turn where offset 1 never
			// matches, just as offset 3 never matches in the clockwise branch.
			if (reversed == 1) // turn counter-clockwise
			{
				if (offset == 1)
					return false;
				
				if (offset == 0)
				{
					// Equal join columns match unless the barrier is at offset 0, and a barrier at
					// offset 2 matches without setting pending.
					if (barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, joinCell))
					{
						if (barrier.offset == 0)
							return false;
						else
						{
							if (barrier.offset != 2)
								pending = 1;
							return true;
						}
					}
					else
					if (barrier.projectX(barrier.joinCell) + 1 == x + getPrimary(nextDirection, joinCell))
					{
						// Barrier join one column left of this join column: only barrier offsets 0
						// and 2 match.
						if ((barrier.offset != 0) && (barrier.offset != 2))
							return false;
						pending = 1;
						return true;
					}
				}
				
				if (offset == 2)
				{
					// At offset 2 the barrier's join must be one column to the right, again with
					// barrier offset 0 or 2.
					if (barrier.projectX(barrier.joinCell) - 1 == x + getPrimary(nextDirection, joinCell))
					{
						if ((barrier.offset != 0) && (barrier.offset != 2))
							return false;
						pending = 1;
						return true;
					}
				}
				
				// At offset 3 any barrier not at offset 0 matches on equal join columns or when
				// the top and join columns cross over.
				if (offset == 3)
				{
					if (barrier.offset == 0)
						return false;
					else
					{
						if  ((barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, joinCell)) || 
							((barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, topCell)) && (barrier.projectX(barrier.topCell) == x + getPrimary(nextDirection, joinCell))))
						{
							pending = 1;
							return true;
						}
					}
				}
			}
			else // clockwise
			{
				// Clockwise repeats the branch above with the one-column sides swapped and offsets
				// 1 and 3 exchanged.
				if (offset == 3)
					return false;
				
				if (offset == 0)
				{
					if (barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, joinCell))
					{
						if (barrier.offset == 0)
							return false;
						else
						{
							if (barrier.offset != 2)
								pending = 1;
							return true;
						}
					}
					else
					if (barrier.projectX(barrier.joinCell) - 1 == x + getPrimary(nextDirection, joinCell))
					{
						if ((barrier.offset != 0) && (barrier.offset != 2))
							return false;
						pending = 1;
						return true;
					}
				}
				
				if (offset == 2)
				{
					if (barrier.projectX(barrier.joinCell) + 1 == x + getPrimary(nextDirection, joinCell))
					{
						if ((barrier.offset != 0) && (barrier.offset != 2))
							return false;
						pending = 1;
						return true;
					}
				}
				
				if (offset == 1)
				{
					if (barrier.offset == 0)
						return false;
					else
					{
						if  ((barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, joinCell)) || 
							((barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, topCell)) && (barrier.projectX(barrier.topCell) == x + getPrimary(nextDirection, joinCell))))
						{
							pending = 1;
							return true;
						}
					}
				}
			}
		}
		else if (type == 0)
		{
			// Type 0 at offset 0 or 2: equal join columns match only at offset 0, flagging the
			// barrier unless it sits at offset 2; otherwise the barrier's orientation decides
			// whether it must be one column right or one column left.
			if ((offset == 0) || (offset == 2))
			{
				if (barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, joinCell))
				{
					if (offset == 0)
					{
						if ((barrier.offset == 0) || ((barrier.offset == 3) && (barrier.reversed == 1)) || ((barrier.offset == 1) && (barrier.reversed == 0)))
							return false;
						else
						{
							if (barrier.offset != 2)
							{
								barrier.pending = 1;
							}
							return true;
						}
					}
					else
						return false;
				}
				else
				if (((barrier.reversed == 1) && (barrier.offset == 0)) || ((barrier.reversed == 0) && (barrier.offset == 2)))
				{
					if (barrier.projectX(barrier.joinCell) - 1 == x + getPrimary(nextDirection, joinCell))
					{
						barrier.pending = 1;
						return true;
					}
				}
				else
				if (((barrier.reversed == 0) && (barrier.offset == 0)) || ((barrier.reversed == 1) && (barrier.offset == 2)))
				{
					if (barrier.projectX(barrier.joinCell) + 1 == x + getPrimary(nextDirection, joinCell))
					{
						barrier.pending = 1;
						return true;
					}
				}
			}
			else
			if ((offset == 3) || (offset == 1))
			{
				// A barrier at offset 0 must sit one column beside the join cell on the side set
				// by its reversed flag, with its join column also on that side of this piece's top
				// column; anything else returns false.
				if (barrier.offset == 0)
				{
					if ((barrier.reversed == 0) && (barrier.projectX(barrier.joinCell) + 1 == x + getPrimary(nextDirection, joinCell)) && (barrier.projectX(barrier.joinCell) < x + getPrimary(nextDirection, topCell)))
					{
						barrier.pending = 1;
						return true;
					}
					else
					if ((barrier.reversed == 1) && (barrier.projectX(barrier.joinCell) - 1 == x + getPrimary(nextDirection, joinCell)) && (barrier.projectX(barrier.joinCell) > x + getPrimary(nextDirection, topCell)))
					{
						barrier.pending = 1;
						return true;
					}
					return false;
				}
				else if (barrier.offset == 2)
				{
					if (barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, joinCell))
					{
						barrier.pending = 1;
						return true;
					}
				}
				else if  ((barrier.reversed == 1 && barrier.offset == 1) || (barrier.reversed == 0 && barrier.offset == 3))
				{
					// Equal join columns match directly; the crossed case also needs this piece's
					// own orientation to agree.
					if  (barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, joinCell))
					{
						barrier.pending = 1;
						return true;
					}
					else if  ((barrier.projectX(barrier.joinCell) == x + getPrimary(nextDirection, topCell)) && (barrier.projectX(barrier.topCell) == x + getPrimary(nextDirection, joinCell)))
					{
						if  (((reversed == 0) && (offset == 1)) || ((reversed == 1) && (offset == 3)))
						{
							barrier.pending = 1;
							return true;
						}
					}
				}
			}
		}
		else if (type == -1)
			result = true;
		return result;
	}

	
	// check adjacency: types should not be equal
	public final boolean isBlockedBy(Piece barrier)
	{
		// virtual patterns are caught
		if (barrier.type == type)
			return false;
		// Unlike the move checks this uses the committed direction and never clears pending, so an
		// earlier flag stays set when nothing matches; equal types, or a type -1 piece here,
		// return false.
		if (type != -1)
		{
			// Join cells on the same row: the barrier one column right or left counts only for
			// specific orientations, and a type 1 piece flags itself while other types flag the
			// barrier.
			if (barrier.projectY(barrier.joinCell) == y + getSecondary(direction, joinCell))
			{
				if (barrier.projectX(barrier.joinCell) - 1 == x + getPrimary(direction, joinCell))
				{
					if (type == 1)
					{
						if (((reversed == 0) && (offset == 0)) || ((reversed == 1) && (offset == 2)))
						{
							pending = 1;
							return true;
						}
					}
					else
					{	
						if (((barrier.reversed == 1) && (barrier.offset == 0)) || ((barrier.reversed == 0) && (barrier.offset == 2)))
						{
							barrier.pending = 1;
							return true;
						}
					}
				}
				else
				if (barrier.projectX(barrier.joinCell) + 1 == x + getPrimary(direction, joinCell))
				{
					if (type == 1)
					{
						if (((reversed == 1) && (offset == 0)) || ((reversed == 0) && (offset == 2)))
						{
							pending = 1;
							return true;
						}
					}
					else
					{	
						if (((barrier.reversed == 0) && (barrier.offset == 0)) || ((barrier.reversed == 1) && (barrier.offset == 2)))
						{
							barrier.pending = 1;
							return true;
						}
					}
				}
			}
			else
			if (type == 0)
			{
				// Different rows, type 0: join cells in one column with rows one apart match when
				// the barrier's orientation agrees, flagging the barrier.
				if (barrier.projectX(barrier.joinCell) == x + getPrimary(direction, joinCell))
				{
					if  (((barrier.projectY(barrier.joinCell) + 1 == y + getSecondary(direction, joinCell)) && 
												 (((barrier.reversed == 1 && barrier.offset == 3) || (barrier.reversed == 0 && barrier.offset == 1)))) ||
						 ((barrier.projectY(barrier.joinCell) - 1 == y + getSecondary(direction, joinCell)) && 
												 (((barrier.reversed == 1 && barrier.offset == 1) || (barrier.reversed == 0 && barrier.offset == 3)))))
					{
						barrier.pending = 1;
						return true;
					}
				}
				// Crossed case: barrier top column equals this join column and barrier join column
				// equals this top column, both row pairs one apart in the same direction, and both
				// orientations agreeing.
				if (barrier.projectX(barrier.topCell) == x + getPrimary(direction, joinCell))
				{
					if (barrier.projectX(barrier.joinCell) == x + getPrimary(direction, topCell))
					{
						if  (((barrier.projectY(barrier.topCell) + 1 == y + getSecondary(direction, joinCell)) && (barrier.projectY(barrier.joinCell) + 1 == y + getSecondary(direction, topCell))) &&
							 (((reversed == 1 && offset == 1) || (reversed == 0 && offset == 3))) &&
							( ((barrier.reversed == 1 && barrier.offset == 3) || (barrier.reversed == 0 && barrier.offset == 1))))
						{
							barrier.pending = 1;
							return true;
						}
						else
						if  (((barrier.projectY(barrier.topCell) - 1 == y + getSecondary(direction, joinCell)) && (barrier.projectY(barrier.joinCell) - 1 == y + getSecondary(direction, topCell))) &&
							( ((reversed == 1 && offset == 3) || (reversed == 0 && offset == 1))) &&
							(((barrier.reversed == 1 && barrier.offset == 1) || (barrier.reversed == 0 && barrier.offset == 3))))
						{
							barrier.pending = 1;
							return true;
						}
					}
				}
			}
			else
			if (type == 1)
			{
				// Type 1 repeats the type 0 tests but reads its own orientation for the stacked
				// case and flags itself.
				if (barrier.projectX(barrier.joinCell) == x + getPrimary(direction, joinCell))
				{
					if  (((barrier.projectY(barrier.joinCell) + 1 == y + getSecondary(direction, joinCell)) && 
												 (((reversed == 1 && offset == 1) || (reversed == 0 && offset == 3)))) ||
						 ((barrier.projectY(barrier.joinCell) - 1 == y + getSecondary(direction, joinCell)) && 
												 (((reversed == 1 && offset == 3) || (reversed == 0 && offset == 1)))))
					{
						pending = 1;
						return true;
					}
				}
				if (barrier.projectX(barrier.topCell) == x + getPrimary(direction, joinCell))
				{
					if (barrier.projectX(barrier.joinCell) == x + getPrimary(direction, topCell))
					{
						if  (((barrier.projectY(barrier.topCell) + 1 == y + getSecondary(direction, joinCell)) && (barrier.projectY(barrier.joinCell) + 1 == y + getSecondary(direction, topCell))) &&
							 (((reversed == 1 && offset == 1) || (reversed == 0 && offset == 3))) &&
							(((barrier.reversed == 1 && barrier.offset == 3) || (barrier.reversed == 0 && barrier.offset == 1))))
						{
							pending = 1;
							return true;
						}
						else
						if  (((barrier.projectY(barrier.topCell) - 1 == y + getSecondary(direction, joinCell)) && (barrier.projectY(barrier.joinCell) - 1 == y + getSecondary(direction, topCell))) &&
							( ((reversed == 1 && offset == 3) || (reversed == 0 && offset == 1))) &&
							( ((barrier.reversed == 1 && barrier.offset == 1) || (barrier.reversed == 0 && barrier.offset == 3))))
						{
							pending = 1;
							return true;
						}
					}
				}
			}
		}
		// Every unmatched path ends here without setting pending.
		return false;
	}
}
