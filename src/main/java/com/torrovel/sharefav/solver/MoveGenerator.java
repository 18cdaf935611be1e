package com.torrovel.sharefav.solver;

import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.Direction;
import com.torrovel.sharefav.model.Position;
import com.torrovel.sharefav.model.Route;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MoveGenerator {

	// perform a jump in a specific direction. only legal moves will be performed
	private Route tryStep(Direction d, Position target, Route fromRoute,
			List<Route> foundRoutes) {
		if ((fromRoute != null) && (fromRoute.isCanMove())) {
			Position cur = new Position(fromRoute.getPosition());
			// The first move of a route may go in any direction; later jumps must follow the
			// route's rules.
			if (((fromRoute.getRouteToTarget() == null)||(fromRoute.getRouteToTarget().size() <= 1))||
             (fromRoute.getRules().contains(d)))	{
				if (canStep(d, cur)) {
					cur.doStep(d);
					// the target cannot be changed and the type of the target cell cannot be empty,
					// boundary or the same as the agents type
					// and the step must be possible:
					if ((!target.same(cur))
							&& (!fromRoute.testBlank(cur))
							&& (!fromRoute.testBoundary(cur))
							&& (!fromRoute.testSameColor(cur)))

							if (canStep(d, cur)) {
								// old keeps the jumped cell. Its type is raised by 32 so hasLoop
								// can tell jumped cells from landing cells.
								Position old = new Position(cur);
								cur.doStep(d);
								if (fromRoute.testBlank(cur)) {
									// step is possible, so add it:

									// mark the jumped cell as taken:
									old.setType((byte) (fromRoute.getInField().getField()[old
											.getRow()][old.getCol()] + 32));

									Route steproute = new Route();
									steproute.setCanMove(true);
									steproute.setLasteatdirection(d);

									Board newfield = new Board(fromRoute.getInField());

									if (cur.checkTurn2Super()) {
										// on turn point see all supra-chaining
										// moves:
										steproute.setRules(EnumSet.of(
												Direction.canMoveLeft,
												Direction.canMoveDown,
												Direction.canMoveUp,
												Direction.canMoveRight,
												Direction.canMoveMultipleSteps));
									} else {
										// build supchain rule
										steproute
												.setRules(buildRules(d,
														fromRoute
																.getRules()
																.contains(
																		Direction.canMoveMultipleSteps)));
									}

									// clear old positions on the field:
									newfield.getField()[cur.getChangedRow(d)][cur
											.getChangedCol(d)] = 0;
									newfield.getField()[cur.getChangedRow2(d)][cur
											.getChangedCol2(d)] = 0;

									newfield.getField()[cur.getRow()][cur.getCol()] = cur
											.getType();
									steproute.setInField(newfield);
									// the position of the route now needs to be
									// the changed one, and the jumped cell
									// must be part of the route to check for loop
									// avoidance:
									steproute.setPosition(cur);

									// The list is copied so sibling branches do not append to a
									// shared list.
									if (fromRoute.getRouteToTarget() != null) {
										steproute
												.setRouteToTarget(new ArrayList<Position>(
														fromRoute
																.getRouteToTarget()));
									} else {
										steproute
												.setRouteToTarget(new ArrayList<Position>());
										steproute.getRouteToTarget().add(
												fromRoute.getPosition());
									}
									// Both the jumped cell and the landing cell are recorded, in
									// that order.
									steproute.getRouteToTarget().add(old);
									steproute.getRouteToTarget().add(cur);

									// continue from this route, if
									// target is not reached:
									if (!target.same(cur)) {
										// Only unfinished chains are returned for further jumping.
										// A chain that reaches the target is stored and then ends
										// with null.
										return steproute;
									} else {
										// this is a solution:
										foundRoutes.add(steproute);
									}
								}
							}
				}
			}
		}

		return null;
	}

	// returns the rules for the rest route after turning away from direction d
	private EnumSet<Direction> getTurnRules(Direction d) {
		Direction r1, r2;
		switch (d) {
		case canMoveDown:
		case canMoveUp:
			r1 = Direction.canMoveLeft;
			r2 = Direction.canMoveRight;
			break;
		case canMoveLeft:
		case canMoveRight:
			r1 = Direction.canMoveDown;
			r2 = Direction.canMoveUp;
			break;
		default:
			return EnumSet.of(null);
		}
		// A vertical move turns to left or right, a horizontal one to down or up. Multiple steps
		// are always allowed after a turn.
		return EnumSet.of(r1, r2, Direction.canMoveMultipleSteps);
	}

	// returns the rules for the rest route after performing a (multiple) step
	// in direction d; prevMulti tells whether the previous route allowed multiple steps
	private EnumSet<Direction> buildRules(Direction d, boolean prevMulti) {
		EnumSet<Direction> resrules = null;

		// Every direction except the reverse of d. Example: canMoveDown gives down, left and
		// right.
		switch (d) {
		case canMoveDown:
			resrules = EnumSet.of(Direction.canMoveDown, Direction.canMoveLeft,
					Direction.canMoveRight);
			break;
		case canMoveUp:
			resrules = EnumSet.of(Direction.canMoveUp, Direction.canMoveLeft,
					Direction.canMoveRight);
			break;
		case canMoveLeft:
			resrules = EnumSet.of(Direction.canMoveUp, Direction.canMoveLeft,
					Direction.canMoveDown);
			break;
		case canMoveRight:
			resrules = EnumSet.of(Direction.canMoveDown, Direction.canMoveUp,
					Direction.canMoveRight);
			break;
		default:
			resrules = EnumSet.of(null);
		}
		if (prevMulti) {
			resrules.add(Direction.canMoveMultipleSteps);
		}

		return resrules;
	}

	// return a clone of the suggested route
	private List<Position> copyRoute(List<Position> fromRoute) {
		List<Position> routecopy = null;
		// A null route stays null. Each Position is copied, so edits to the copy leave the
		// original positions untouched.
		if (fromRoute != null) {
			routecopy = new ArrayList<Position>();
			for (Position p : fromRoute) {
				routecopy.add(new Position(p));
			}
		}
		return routecopy;
	}

	// slide in direction d over empty cells; only one step unless multiple steps are allowed
	public Route slide(Direction d, Position target, Route fromRoute,
			List<Route> foundRoutes) {
		// Returns fromRoute unchanged when d is not allowed or the first cell is not blank.
		// Otherwise it returns the route at the last blank cell reached.
		Route returnroute = fromRoute;

		if ((fromRoute != null) && (fromRoute.isCanMove())) {
			Position cur = new Position(fromRoute.getPosition());

			if (fromRoute.getRules().contains(d)) {
				Route steproute = new Route();
				steproute.setCanMove(true);
				boolean doloop = true;

				Board newfield = new Board(fromRoute.getInField());
				steproute.setLasteatdirection(fromRoute.getLasteatdirection());

				steproute.setRules(buildRules(d,
						fromRoute.getRules()
								.contains(Direction.canMoveMultipleSteps)));
				if (fromRoute.getRouteToTarget() != null) {
					steproute.setRouteToTarget(new ArrayList<Position>(
							fromRoute.getRouteToTarget()));
				} else {
					steproute.setRouteToTarget(new ArrayList<Position>());
					steproute.getRouteToTarget().add(fromRoute.getPosition());
				}
				// continue using changed cur, but fallback to original position
				// on failure on route
				Route lastgoodroute = fromRoute;
				while (doloop) {
					if (canStep(d, cur)) {
						// Read before stepping: without canMoveMultipleSteps the loop runs exactly
						// once, so the piece slides a single cell.
						doloop = fromRoute.getRules().contains(
								Direction.canMoveMultipleSteps);
						cur.doStep(d);
						if (fromRoute.testBlank(cur)) {
							if (cur.checkTurn2Super()) {
								// on turn point all moves are possible
								steproute.setRules(EnumSet.of(
										Direction.canMoveLeft,
										Direction.canMoveDown,
										Direction.canMoveUp,
										Direction.canMoveRight,
										Direction.canMoveMultipleSteps));
							}
							newfield.getField()[cur.getChangedRow(d)][cur
									.getChangedCol(d)] = 0;
							newfield.getField()[cur.getRow()][cur.getCol()] = cur
									.getType();
							steproute.setInField(newfield);
							steproute.setPosition(cur);
							steproute.getRouteToTarget().add(cur);
							// keep sliding while the target is not reached,
							// otherwise record the route and stop:
							if (!target.same(cur)) {
								// A new Position is needed because cur.doStep mutates in place.
								// Without it the next step would also move the position already
								// stored in the route list.
								cur = new Position(cur);
								lastgoodroute = steproute;
							} else {
								// A multi-step slide that ends on the target is kept only if there
								// was no earlier jump, or the last jump went the same way as this
								// slide.
								if (!(steproute.getRules().contains(
										Direction.canMoveMultipleSteps))
										|| (steproute.getLasteatdirection() == null)
										|| (steproute.getLasteatdirection() == d)) {
									foundRoutes.add(steproute);
								}
								lastgoodroute = steproute;
								doloop = false;
							}
						} else {
							doloop = false;
						}
					} else {
						doloop = false;
					}
				}
				returnroute = lastgoodroute;
			}
		}

		return returnroute;
	}

	// find cells which have a certain content
	public List<Position> findCells(Board field, byte typefilter) {
		List<Position> found = new ArrayList<Position>();
		Position p;
		// Scans the 8x7 board row by row, so results are in row-major order. The list is empty
		// when nothing matches.
		for (byte row = 0; row < 8; row++) {
			for (byte col = 0; col < 7; col++) {
				if (field.getField()[row][col] == typefilter) {
					p = new Position();
					p.setType(typefilter);
					p.setRow(row);
					p.setCol(col);
					found.add(p);
				}
			}
		}

		return found;
	}

	// is (row, col) inside the 8x7 board
	private boolean isOnBoard(int row, int col) {
		return row >= 0 && col >= 0 && row < 8 && col < 7;
	}

	// can position p be stepped in direction d without leaving the board
	private boolean canStep(Direction d, Position p) {
		boolean canstep = false;
		switch (d) {
		// Checks only the board bounds, not cell contents. canMoveMultipleSteps always gives
		// false.
		case canMoveDown:
			if ((p.getRow() + 1) < 8) {
				canstep = true;
			}
			break;
		case canMoveUp:
			if ((p.getRow() - 1) > -1) {
				canstep = true;
			}
			break;
		case canMoveLeft:
			if ((p.getCol() - 1) > -1) {
				canstep = true;
			}
			break;
		case canMoveRight:
			if ((p.getCol() + 1) < 7) {
				canstep = true;
			}
			break;
		}
		return canstep;
	}

	// cell type 1 or 3
	private boolean isWhitePiece(byte celltype) {
		return (celltype == 1) || (celltype == 3);
	}

	// cell type 4 or 12
	private boolean isBlackPiece(byte celltype) {
		return (celltype == 4) || (celltype == 12);
	}

	// empty cell (0)
	private boolean isEmpty(byte emptyspot) {
		return emptyspot == 0;
	}

	// cell type 16
	private boolean isBoundary(byte celltype) {
		return celltype == 16;
	}

	// is the way up blocked?
	private boolean blockedUp(Board field, Position p) {
		return ((p.getRow() - 1 < 0)
				|| // boundary

				(isWhitePiece(field.getField()[p.getRow() - 1][p.getCol()]))
				|| // another white piece

				(isBoundary(field.getField()[p.getRow() - 1][p.getCol()]))
				||

		(isBlackPiece(field.getField()[p.getRow() - 1][p.getCol()]) && ((p
				.getRow() - 2 < 0) || (!isEmpty(field.getField()[p.getRow() - 2][p
				.getCol()])))) // a blocked black piece
		);
	}

	// is the way down blocked?
	private boolean blockedDown(Board field, Position p) {
		return (((p.getRow() + 1 > 7) || // boundary
				(isBlackPiece(field.getField()[p.getRow() + 1][p.getCol()])) ||

				(isBoundary(field.getField()[p.getRow() + 1][p.getCol()])) ||

				(isWhitePiece(field.getField()[p.getRow() + 1][p.getCol()])) && // a blocked white piece
				((p.getRow() + 2 > 7) || !isEmpty(field.getField()[p.getRow() + 2][p.getCol()]))));
	}

	// does the route pass a taken cell (type > 32) a second time
	private boolean hasLoop(List<Position> rt) {
		boolean riskhaslooped = false;

		if ((rt != null) && (rt.size() > 1)) {
			Position risktile1, risktile2;
			// Only cells marked as jumped (type above 32) are compared. The final entry of the
			// list is never compared, and lists shorter than 3 never loop.
			outerloop: for (int i = 0; i < (rt.size() - 2); i++) {
				// only check cells which previously were containing a
				// target
				risktile1 = rt.get(i);
				if (risktile1.getType() > 32) {
					for (int j = i + 1; j < (rt.size() - 1); j++) {
						risktile2 = rt.get(j);
						if ((risktile1.getCol() == risktile2.getCol())
								&& (risktile1.getRow() == risktile2.getRow())) {
							riskhaslooped = true;
							break outerloop;
						}
					}
				}
			}
		}
		return riskhaslooped;
	}

	// is a type 1 piece blocked to the left and up, or a type 4 piece
	// blocked to the right and down?
	public boolean isBlocked(Board field, Position p) {
		boolean blocked = ((p.getType() == 1)
				&& ((p.getCol() - 1 < 0) || (isWhitePiece(field.getField()[p.getRow()][p
						.getCol() - 1])) || (isBoundary(field.getField()[p.getRow()][p
						.getCol() - 1])) || (isBlackPiece(field.getField()[p
						.getRow()][p.getCol() - 1])) && ((p.getCol() - 2 < 0) || (!isEmpty(field
						.getField()[p.getRow()][p.getCol() - 2]))))) ? blockedUp(
				field, p) : false;
		return ((p.getType() == 4)
				&& ((p.getCol() + 1 > 6)
						|| (isBlackPiece(field.getField()[p.getRow()][p
								.getCol() + 1]))
						|| (isBoundary(field.getField()[p.getRow()][p
								.getCol() + 1]))
						|| (isWhitePiece(field.getField()[p.getRow()][p
								.getCol() + 1])) && ((p.getCol() + 2 > 6) || (!isEmpty(field
						.getField()[p.getRow()][p.getCol() + 2]))))) ? blockedDown(
				field, p) : blocked;
	}

	public List<Route> pushChain(Board field,
			List<Position> sources, boolean whiteToMove) {
		ArrayList<Route> foundRoutes = new ArrayList<Route>();
		Board tmpField = new Board(field);
		if ((sources != null)&&(sources.size() > 0)) {
			// clear the starting place of the route
			tmpField.getField()[sources.get(0).getRow()][sources.get(0).getCol()] = 0;

			// pieces of type 12 or 3 may move multiple steps
			boolean multistep = true;
            if ((sources.get(0).getType() != 12) && (sources.get(0).getType() != 3)){
            	multistep = false;	
            }

			// find the last taken cell of the route:
			int fromIndex = -1;
			for (int z = 0; z<sources.size()-1; z++) {
				// fromIndex is the last taken cell before the final source, or -1 when there is
				// none, in which case no cells are filled.
				if (sources.get(z).getType() >= 32) {
					fromIndex = z;
				}
			}
			
			for (int z = 0;z<=fromIndex;z++) {
				Position s = sources.get(z);
				
				if (s.getType() >= 32) {
					// place a piece on the taken cell for testing push chains
					tmpField.getField()[s.getRow()][s.getCol()] = (byte) (whiteToMove ? 1 : 4);
				}
			}
			
			// Computed after the taken cells were filled, so they are not offered as drop targets.
			List<Position> droplocations = findCells(tmpField, (byte) 0);
			
			int firstFree = fromIndex + 1;
			for (int z = firstFree;z<sources.size();z++) {
				Position s = sources.get(z);
				
				// a turn point allows multiple steps:
				if (s.checkTurn2Super() || s.getType() == 3 || s.getType() == 12) {
					// Once set, the multi-step flag stays on for all later sources.
					multistep = true;
				}
			
				for (Position target : droplocations) {
					searchFromPosition(tmpField, s, target, whiteToMove, multistep, foundRoutes);
				}
				// place the correct character back, if found in the source-list.
				if (s.getType() < 32 ) {
					tmpField.getField()[s.getRow()][s.getCol()] = s.getType();
				}
			}
			
			if ((multistep) &&
			   (fromIndex > 0) && 
			   (firstFree < sources.size())) {
				// continue in the last direction while the next cell is empty:
				int loop2rowDelta = sources.get(firstFree).getRow() - sources.get(fromIndex).getRow();
				int loop2colDelta = sources.get(firstFree).getCol() - sources.get(fromIndex).getCol();
				int nextloop2row = sources.get(sources.size()-1).getRow()+loop2rowDelta;
				int nextloop2col = sources.get(sources.size()-1).getCol()+loop2colDelta;
				if (isOnBoard(nextloop2row, nextloop2col)) {
					Position next = new Position(nextloop2row, nextloop2col, tmpField.getField()[nextloop2row][nextloop2col]);
					boolean movefurther2 = next.getType() == 0;
					while (movefurther2) {
						Position s = new Position(next.getRow(), next.getCol(), sources.get(0).getType());
						if (s.checkTurn2Super()) {
							multistep = true;
						}
						for (Position target : droplocations) {
							searchFromPosition(tmpField, s, target, whiteToMove, multistep, foundRoutes);
						}
						// the piece only passes this cell, so the cell keeps what it held
						if (s.getType() < 32 ) {
							tmpField.getField()[s.getRow()][s.getCol()] = next.getType();
						}
						nextloop2row = s.getRow()+loop2rowDelta;
						nextloop2col = s.getCol()+loop2colDelta;
						if (isOnBoard(nextloop2row, nextloop2col)) {
							next = new Position(nextloop2row, nextloop2col, tmpField.getField()[nextloop2row][nextloop2col]);
							movefurther2 = next.getType() == 0;
						} else {
							movefurther2 = false;
						}
					}
				}
			}
		}
		
		return foundRoutes;
	}	

	public List<Route> generateMoves(Board field, boolean whiteToMove) {
		ArrayList<Route> foundRoutes = new ArrayList<Route>();

		// Drop cells are taken once from the unchanged board and shared by every start piece.
		List<Position> droplocations = findCells(field, (byte) 0);
		if (whiteToMove) {
			// pieces of type 1
			List<Position> routefroms = findCells(field, (byte) 1);
			for (Position start : routefroms) {
				for (Position p : droplocations) {
					searchFromPosition(field, start, p, true, false,
							foundRoutes);
				}
			}
			// pieces of type 3
			List<Position> routefromskings = findCells(field, (byte) 3);
			for (Position start : routefromskings) {
				for (Position p : droplocations) {
					searchFromPosition(field, start, p, true, true,
							foundRoutes);
				}
			}
			
		} else {
			// pieces of type 4
			List<Position> routefroms = findCells(field, (byte) 4);
			for (Position start : routefroms) {
				for (Position p : droplocations) {
					searchFromPosition(field, start, p, false, false,
							foundRoutes);
				}
			}
			// pieces of type 12
			List<Position> routefromskings = findCells(field, (byte) 12);
			for (Position start : routefromskings) {
				for (Position p : droplocations) {
					searchFromPosition(field, start, p, false, true,
							foundRoutes);
				}
			}
		}		
		
		// Runs only here; routes from pushChain are not filtered.
		removeLoops(foundRoutes);
		return foundRoutes;
	}

	private void searchFromPosition(Board field, Position start,
			Position target, boolean whiteToMove, boolean multi, List<Route> foundRoutes) {
		Route startroute = new Route();
		startroute.setCanMove(true);
		startroute.setInField(field);
		startroute.setPosition(start);
		startroute.setRules(EnumSet.of(Direction.canMoveDown,
				Direction.canMoveLeft, Direction.canMoveRight,
				Direction.canMoveUp));
		if (multi) {
			startroute.getRules().add(Direction.canMoveMultipleSteps);
		}
		startroute.setRouteToTarget(new ArrayList<Position>());
		startroute.getRouteToTarget().add(startroute.getPosition());
		
		// Multi-step pieces may slide and jump; the others only jump.
		if (multi) {
			tryAllDirections(target, startroute, foundRoutes, false);
		} else {
			jumpAllDirections(target, startroute, foundRoutes);
		}
		startroute.setCanMove(true);
	}

	// follow all jump chains from the start route
	public void jumpAllDirections(Position target, Route startroute,
			List<Route> list) {
		// Each successful jump recurses from its new route, while the other directions are still
		// tried from the same startroute.
		Route testroute = tryStep(Direction.canMoveDown
				, target, startroute
				, list);
		if (testroute != null) {
			jumpAllDirections(target, testroute, list);
		} 

		testroute = tryStep(Direction.canMoveUp
				, target, startroute
				, list);
		if (testroute != null) {
			jumpAllDirections(target, testroute, list);
		} 

		testroute = tryStep(Direction.canMoveLeft
				, target, startroute
				, list);
		if (testroute != null) {
			jumpAllDirections(target, testroute, list);
		} 

		testroute = tryStep(Direction.canMoveRight
				, target, startroute
				, list);
		if (testroute != null) {
			jumpAllDirections(target, testroute, list);
		}
	}

	public void tryAllDirections(Position target, Route startroute,
			List<Route> list, boolean forkeachcell) {
		expandMoves(Direction.canMoveDown, target, startroute, list, forkeachcell);
		expandMoves(Direction.canMoveUp, target, startroute, list, forkeachcell);
		expandMoves(Direction.canMoveRight, target, startroute, list, forkeachcell);
		expandMoves(Direction.canMoveLeft, target, startroute, list, forkeachcell);
	}	

	public void combineRoutes(Position target, Route startroute,
			List<Route> list, boolean forkeachcell) {

		boolean targetisstart = false;
		List<Route> additionalfirstroutes = null;
		
		// Extra routes from the target are searched only when list is still empty and the start
		// route holds just its start position. list must not be null.
		if ((list.size() <= 0) && 
			(startroute.getRouteToTarget() != null)&&
			(startroute.getRouteToTarget().size() == 1)) {
			Position additionalpostarget = startroute.getRouteToTarget().get(0);
			targetisstart = target.same(additionalpostarget);
			if ((!targetisstart) && (startroute.getRules().contains(Direction.canMoveMultipleSteps))) {
				// also search the routes starting at the target with the start piece,
				// so they can be appended to the routes found from the start
				additionalfirstroutes = new ArrayList<Route>();

				Route targetroute = new Route();
				targetroute.setInField(new Board(startroute.getInField()));
				targetroute.setCanMove(true);
				targetroute.setPosition(new Position(target.getRow(),target.getCol(),additionalpostarget.getType()));
				targetroute.setRules(startroute.getRules());

				targetroute.setRouteToTarget(new ArrayList<Position>());
				targetroute.getRouteToTarget().add(new Position(target.getRow(),target.getCol(),additionalpostarget.getType()));
				tryAllDirections(target, targetroute, additionalfirstroutes, forkeachcell);
				
			} else {
				additionalfirstroutes = null;
			}
		} else {
			additionalfirstroutes = null;
		}
				
		tryAllDirections(target, startroute, list, forkeachcell);
		
		if ((additionalfirstroutes != null)&&(additionalfirstroutes.size() > 0)&&
			(list != null)&&(list.size() > 0)) {
			// combine each found route with each additional route,
			// skipping combinations which produce a loop
			List<Route> combinedroutes = new ArrayList<Route>();
			List<Position> joinedroute;
			for (Route lr : list) {
				for (Route ar : additionalfirstroutes) {
					joinedroute = new ArrayList<Position>(lr.getRouteToTarget());
					// Index 0 of an additional route repeats the target, which is already the last
					// cell of lr.
					joinedroute.addAll(ar.getRouteToTarget().subList(1, ar.getRouteToTarget().size()));
					// check for loop...
					if (!hasLoop(joinedroute)) {
						Route r = new Route();
						Board b = new Board(lr.getInField());
						b.applyroute(joinedroute);
						r.setInField(b);
						r.setCanMove(true);
						r.setPosition(target);
						r.setRules(startroute.getRules());
						r.setRouteToTarget(new ArrayList<Position>());
						r.getRouteToTarget().addAll(joinedroute);
						combinedroutes.add(r);
					}
				}
			}
			// add combined routes to the output list
			if (combinedroutes.size() > 0) {
				list.addAll(combinedroutes);
			}
		}
		
	}

	private void expandMoves(Direction d,
			Position target, Route startroute,
			List<Route> list, boolean forkeachcell) {
		Route processoncemore;

		// Without forkeachcell, a multi-step route slides with no forks. forkeachcell is passed as
		// true only when continuing straight after a jump, so only that path branches off at every
		// passed cell.
		if ((!forkeachcell) && (startroute.getRules().contains(Direction.canMoveMultipleSteps))) {
			processoncemore = slide(d, target, startroute,
					list);
		} else {
			// index of the last cell of the existing route
			int offset = 0;
			if (startroute.getRouteToTarget()!=null) {
				offset = startroute.getRouteToTarget() 
				.size() - 1;
			}

			if (startroute.getRules().contains(Direction.canMoveMultipleSteps)) {
				processoncemore = slide(d, target, startroute,
						list);

				List<Position> routeafterslide = processoncemore
						.getRouteToTarget();

				// True only when the slide appended at least one cell. Example: an existing route
				// of 3 positions (offset 2) and a slide that adds 2 cells give routeafterslide.size()
				// 5, so forks are tried at indexes 3 and 4.
				if (offset<=
					((routeafterslide.size() - 2))) {
					// branch off at each cell passed by the slide
					int j = offset + 1;
					for (int i = j; i < routeafterslide.size()
							; i++) {
						// The target cell gets no fork, because slide has already recorded that
						// route in list.
						if (!(target.same(routeafterslide.get(i)))) {
							// move the piece to this cell and continue with a turn from there:
							Route fork = new Route();
							fork.setRules(getTurnRules(d));
							fork.setPosition(routeafterslide.get(i));
							Board nfield = new Board(
									startroute.getInField());

							// The start piece is moved to the fork cell on a fresh board. Each
							// fork keeps only the cells up to index i, so branches do not see each
							// other's cells.
							byte TMPstartposChar = startroute.getInField().getField()[startroute.getPosition().getRow()][startroute.getPosition().getCol()]; 
							nfield.getField()[startroute.getPosition().getRow()][startroute
									.getPosition().getCol()] = 0;
							nfield.getField()[routeafterslide.get(i).getRow()][routeafterslide
									.get(i).getCol()] = TMPstartposChar;

							fork.setInField(nfield);
							fork.setCanMove(true);
							fork.setLasteatdirection(processoncemore
									.getLasteatdirection());
							fork.setRouteToTarget(copyRoute(startroute
									.getRouteToTarget()));
							for (int a = j; (a <= i); a++) {
								fork.getRouteToTarget().add(routeafterslide.get(a));
							}

							tryAllDirections(target, fork, list, false);
						}
					}
				}
				
			} else if ((startroute.getRouteToTarget()!=null) && 
					((startroute.getRouteToTarget().size()>=2))) {
				// A non-multi route that has already moved does not slide again; it may only
				// continue by jumping.
				processoncemore = startroute;
			} else {
				processoncemore = slide(d, target, startroute, list);
				// a route which has already moved cannot move again
				processoncemore.setCanMove(
				  (processoncemore.getRouteToTarget()!=null)&&

				  (processoncemore.getRouteToTarget().size()>
				   1)?false:true);
			}
		}
		// Jump from wherever the slide stopped. A piece without multi steps that already slid one
		// cell has canMove false here, so tryStep returns null: such a piece either slides one
		// cell or jumps, never both in one move.
		Route testroute = tryStep(d,
				target, processoncemore, list);

		if (testroute != null) {
			if (testroute.getRules().contains(
					Direction.canMoveMultipleSteps)) {
				testroute.setLasteatdirection(d);
				// After a jump the route continues straight (forkeachcell true, so with forks) or
				// sideways. The reverse direction is never expanded.
				switch (d) {
				case canMoveDown:
					expandMoves(
							Direction.canMoveDown,
							target, testroute,
							list, true);
					expandMoves(
							Direction.canMoveRight,
							target, testroute,
							list, false);
					expandMoves(
							Direction.canMoveLeft,
							target, testroute,
							list, false);
					break;
				case canMoveUp:
					expandMoves(Direction.canMoveUp,
							target, testroute,
							list, true);
					expandMoves(
							Direction.canMoveRight,
							target, testroute,
							list, false);
					expandMoves(
							Direction.canMoveLeft,
							target, testroute,
							list, false);
					break;
				case canMoveLeft:
					expandMoves(
							Direction.canMoveUp,
							target, testroute,
							list, false);
					expandMoves(
							Direction.canMoveLeft,
							target, testroute,
							list, true);
					expandMoves(
							Direction.canMoveDown,
							target, testroute,
							list, false);
					break;
				case canMoveRight:
					expandMoves(
							Direction.canMoveUp,
							target, testroute,
							list, false);
					expandMoves(
							Direction.canMoveRight,
							target, testroute,
							list, true);
					expandMoves(
							Direction.canMoveDown,
							target, testroute,
							list, false);
					break;
				default:
					break;
				}
			} else {
				tryAllDirections(target, testroute, list, false);
			}
		}
		
	}

	// find and remove the moves which are placing the same target twice:
	public void removeLoops(List<Route> foundRoutes) {
		if ((foundRoutes != null) && (foundRoutes.size() > 0)) {
			// Iterating backward keeps the indexes still to be visited valid after a removal.
			for (int i = foundRoutes.size()-1; i >= 0; i--) {
				if (hasLoop(foundRoutes.get(i)
						.getRouteToTarget())) {
					foundRoutes.remove(i);
				}
			}
		}
	}	
	
}
