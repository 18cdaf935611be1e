/*
 * Turns taps on a board view into route searches, and validates, scores and suggests moves on a
 * Board of byte-coded cells. A start tap goes to selectStart and a target tap to selectTarget,
 * which runs a MoveTask that calls findRoutes off the UI thread and passes the routes to
 * onRoutesReady; that method sets candidates and selectedMove, which colorForSquare reads.
 * startValidation runs a ValidateTask that checks the user's route against MoveGenerator's moves
 * and reports through onValidationDone. requestHint runs a HintTask that spreads findRoutes calls
 * over a MoveExecutor pool, then an EvaluateTask that filters and scores the routes and returns
 * one to a ResultCallback. The shared flags computing and pendingHint decide when a hint may
 * start.
 */
package com.torrovel.sharefav.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.torrovel.sharefav.handlers.MessageListener;
import com.torrovel.sharefav.handlers.ResultListener;
import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.Direction;
import com.torrovel.sharefav.model.Piece;
import com.torrovel.sharefav.model.Position;
import com.torrovel.sharefav.model.Route;
import com.torrovel.sharefav.solver.MoveGenerator;
import com.torrovel.sharefav.utilities.ExecutorConfig;
import com.torrovel.sharefav.utilities.RouteUtils;
import com.torrovel.sharefav.view.CheckView;
import com.pww.androidconnect.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance serves one CheckView. The four paints are static, so every instance shares them,
 * and each constructor call rebuilds them through initPaints.
 */
public class MoveHelper {

    /**
     * Receives the routes a MoveTask found, on the UI thread. The implementation in selectTarget
     * forwards them to onRoutesReady.
     */
    interface RouteCallback {
        void onRoutes(List<Route> result);
    }

    /**
     * Pairs one start square with every empty cell as a possible target. createRouteMove fills it
     * with new Position and Board objects built from the caller's, and dispatchRoute turns it into
     * one task per target.
     */
    private class MoveRequest {
        Position from;
        List<Position> targets;
        Board board;
        boolean whiteToMove;
    }

    /**
     * Wraps one findRoutes call for a single start and target so it can run on a MoveExecutor. The
     * List<Route> that call returns is what afterExecute reads back from the Future.
     */
    class RouteCallable implements Callable {
        Position from;
        Position to;
        Board board;
        /**
         * Boxed because findRoutes takes a Boolean. It is unboxed there when the start square is
         * not of type 12 or 3.
         */
        Boolean whiteToMove;

        RouteCallable(Position from, Position to, Board board, Boolean whiteToMove) {
            this.board = board;
            this.from = from;
            this.to = to;
            this.whiteToMove = whiteToMove;
        }

        public List<Route> searchRoutes() {
            return findRoutes(from, to, board, whiteToMove);
        }

        @Override
        public Object call() throws Exception {
            return searchRoutes();
        }
    }

    /**
     * Thread pool that merges every task's routes into results without duplicates and throttles
     * submission. submitTask blocks the submitting thread on condition while suspended is set, and
     * afterExecute clears the flag after each task that finishes normally. Tasks the pool rejects
     * are parked in overflowTasks and resubmitted one at a time as tasks complete.
     */
    public class MoveExecutor extends ThreadPoolExecutor {

        final Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();

        public MoveExecutor(int corePoolSize, int maximumPoolSize, int keepAliveTime, BlockingQueue<Runnable> workQueue) {
            // keepAliveTime is always read in seconds.
            super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
            // overflowTasks has no initializer, so the list is created here, before any task can
            // be rejected into it.
            if (overflowTasks == null) {
                overflowTasks = new ArrayList<RouteCallable>();
            }
        }

        /**
         * Written by several pool threads, so collectResults synchronizes on this list. Callers
         * read it through getResults only after awaitTermination.
         */
        List<Route> results = new ArrayList<>();

        // Adds routes longer than one step that are not already collected
        private void collectResults(List<Route> result) {
            // Holding the results lock for the whole merge stops two workers that finish together
            // from both adding the same route.
            synchronized (results) {
                if (result != null) {
                    if (result.size() > 0) {
                        // duplicate is reassigned at each comparison and the loop breaks on the
                        // first match. After the loop it is therefore true only if some collected
                        // route matched. Example: results holds route A, and B differs from A, so
                        // sameRoute returns false and B is added.
                        boolean duplicate = true;
                        for (Route rt : result) {
                            if (rt != null) {
                                List<Position> nextroute = rt.getRouteToTarget();
                                if (nextroute != null) {
                                    // A route of one position holds only its start, which
                                    // findRoutes puts at index 0, so such a route is dropped.
                                    if (nextroute.size() > 1) {
                                        if (results.size() > 0) {
                                            for (int i = 0; i < results.size(); i++) {
                                                Route collected = results.get(i);
                                                duplicate = sameRoute(nextroute, collected.getRouteToTarget());
                                                if (duplicate) {
                                                    break;
                                                }
                                            }
                                            if (!duplicate) {
                                                results.add(rt);
                                            }
                                        } else {
                                            results.add(rt);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Routes match only when they have equal length and every index agrees in column, row and
         * type. For example, [(5,2),(4,1)] against [(5,2),(4,3)] fails at index 1, and lists of
         * lengths 2 and 3 fail at once.
         */
        private boolean sameRoute(List<Position> found, List<Position> target) {
            int foundCount = found.size();
            int targetCount = target.size();
            boolean result = false;
            if (foundCount == targetCount) {
                for (int i = 0; i < foundCount; i++) {
                    Position foundPos = found.get(i);
                    Position targetPos = target.get(i);
                    if (foundPos.getCol() != targetPos.getCol() ||
                            foundPos.getRow() != targetPos.getRow() ||
                            foundPos.getType() != targetPos.getType()
                            ) {
                        return result;
                    }
                }
                result = true;
            }
            return result;
        }

        /**
         * Guarded by lock. submitTask sets it and waits on it, and afterExecute clears it and
         * signals.
         */
        boolean suspended = false;

        public List<Route> getResults() {
            return results;
        }

        /**
         * Blocks the caller while suspended is set, then hands the task to the pool. When the pool
         * has fewer threads than tasks waiting in its queue, the caller first waits for some task
         * to finish. Results never come back through the return value, which is always null;
         * callers read getResults after the pool terminates.
         */
        public <T> Future<Route> submitTask(RouteCallable task) {
            lock.lock();
            try {
                if (getPoolSize() < getQueue().size()) {
                    suspended = true;
                }
                while (suspended) {
                    // The while loop re-checks the flag after every wakeup. await releases lock
                    // while waiting, so afterExecute can take it to signal.
                    condition.await();
                }
                try {
                    super.submit(task);
                } catch (RejectedExecutionException ex) {
                    // Setting suspended makes the next submitTask call wait until a running task
                    // completes and afterExecute clears the flag.
                    overflowTasks.add(task);
                    suspended = true;
                }
            } catch (InterruptedException e) {
                System.out.println("Could not suspend thread " + Thread.currentThread().getName());
            } finally {
                lock.unlock();
            }
            return null;
        }

        /**
         * Tasks the pool rejected, oldest first. afterExecute takes the oldest one after each
         * completed task.
         */
        private ArrayList<RouteCallable> overflowTasks;

        /**
         * Runs on the worker thread after each task. For a finished Future it reads the route list
         * and merges a non-empty list into results. It then clears suspended and wakes every
         * thread waiting in submitTask, but only when get returned normally. Last, it resubmits
         * one parked overflow task, and that call may itself wait in submitTask.
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            // submit wraps each callable in a FutureTask, so r is that Future. An exception thrown
            // by the task is held in the Future and surfaces from get as ExecutionException; it is
            // not passed in t.
            if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
                try {
                    Object result = ((Future<?>) r).get();
                    if (result != null) {
                        // The cast holds because submitTask only ever submits RouteCallable tasks,
                        // whose call returns findRoutes' List<Route>.
                        List<Route> gotresults = (List<Route>) result;
                        if (gotresults.size() > 0) {
                            collectResults(gotresults);
                        }
                    }
                    lock.lock();
                    try {
                        suspended = false;
                        condition.signalAll();
                    } finally {
                        lock.unlock();
                    }
                } catch (CancellationException ce) {
                } catch (ExecutionException ee) {
                    ee.getCause();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

            // Resubmitting from here ties overflow draining to task completion: each finished task
            // pulls at most one parked task back in.
            if (overflowTasks != null) {
                if (overflowTasks.size() > 0) {
                    submitTask(overflowTasks.remove(0));
                }
            }
        }

    }

    /**
     * requestHint refuses to start unless this was set through setPendingHint. deliverResult
     * clears it when a hint is delivered to a listener.
     */
    private boolean pendingHint = false;
    /**
     * scoreRoute looks at replies only while this is above 1. Because the recursive call passes
     * depth 0, the look-ahead goes at most one reply level deep.
     */
    private int searchDepth = 2;

    /**
     * Returns null for a null or empty target list, so a board with no empty cell produces no
     * requests.
     */
    private MoveRequest createRouteMove(Position from, List<Position> target, Board board, boolean whiteToMove) {
        MoveRequest mv = null;
        if (target != null) {
            if (target.size() > 0) {
                mv = new MoveRequest();
                List<Position> targetMoves = new ArrayList<Position>(target.size());
                for (Position pos : target) {
                    targetMoves.add(new Position(pos));
                }
                mv.targets = targetMoves;
                mv.board = new Board(board);
                mv.whiteToMove = whiteToMove;
                mv.from = new Position(from);
            }
        }
        return mv;
    }

    /**
     * Builds one request per piece of the side to move, pairing it with every cell of type 0. When
     * whiteToMove is set it uses cells of types 1 and 3, otherwise types 4 and 12. For example, 3
     * such pieces and 10 empty cells yield 3 requests, which dispatchRoute turns into 30
     * findRoutes tasks.
     */
    private List<MoveRequest> collectMoveRoutes(Board board, boolean whiteToMove) {
        List<MoveRequest> moves = new ArrayList<>();
        List<Position> empty = moveGenerator.findCells(board, (byte) 0);
        if (whiteToMove) {
            List<Position> whitecells = moveGenerator.findCells(board, (byte) 1);
            for (Position pos : whitecells) {
                MoveRequest mv = createRouteMove(pos, empty, board, whiteToMove);
                if (mv != null) {
                    moves.add(mv);
                }
            }
            List<Position> whitesuper = moveGenerator.findCells(board, (byte) 3);
            for (Position pos : whitesuper) {
                MoveRequest mv = createRouteMove(pos, empty, board, whiteToMove);
                if (mv != null) {
                    moves.add(mv);
                }
            }
        } else {
            List<Position> blackcells = moveGenerator.findCells(board, (byte) 4);
            for (Position pos : blackcells) {
                MoveRequest mv = createRouteMove(pos, empty, board, whiteToMove);
                if (mv != null) {
                    moves.add(mv);
                }
            }
            List<Position> blacksuper = moveGenerator.findCells(board, (byte) 12);
            for (Position pos : blacksuper) {
                MoveRequest mv = createRouteMove(pos, empty, board, whiteToMove);
                if (mv != null) {
                    moves.add(mv);
                }
            }
        }
        return moves;
    }

    /**
     * Reads the board cell at pos rather than pos's own type, so the piece actually on the board
     * decides how far it may move.
     */
    private boolean isKingSquare(Position pos, Board field){
        return field.getField()[pos.getRow()][pos.getCol()] == 12 ||
                field.getField()[pos.getRow()][pos.getCol()] == 3;
    }
    /**
     * Returns null when a start exists but the target is null. Returns an empty list when from is
     * null. For a non-king start, whiteToMove must be non-null because it is unboxed.
     */
    private List<Route> findRoutes(Position from, Position to, Board board, Boolean whiteToMove) {
        if (from != null && to == null) {
            return null;
        }
        // result is the list that combineRoutes and slide fill. The fallback below only checks its
        // size.
        List<Route> result = new ArrayList<>();
        if (from != null) {
            Route route = new Route();
            route.setCanMove(true);
            route.setInField(board);
            route.setPosition(from);
            // Pieces of type 12 or 3 may move in all four directions and several steps at a time.
            // Other pieces use two directions chosen by whiteToMove.
            boolean super_square = isKingSquare(from, board);
            // Every route list starts with the start position. Later code relies on index 0 being
            // the start: ValidateTask groups routes by it, and isPromotion reads its type.
            route.setRouteToTarget(new ArrayList<Position>());
            route.getRouteToTarget().add(route.getPosition());
            if (super_square) {
                route.setRules(EnumSet.of(Direction.canMoveDown, Direction.canMoveLeft, Direction.canMoveRight, Direction.canMoveUp));
                route.getRules().add(Direction.canMoveMultipleSteps);
            } else {
                if (whiteToMove) {
                    route.setRules(EnumSet.of(Direction.canMoveLeft, Direction.canMoveUp));
                } else {
                    route.setRules(EnumSet.of(Direction.canMoveDown, Direction.canMoveRight));
                }
            }
            // Tries all allowed directions together first, writing routes into result.
            moveGenerator.combineRoutes(to, route, result, false);
            // Resets canMove before the same route object is reused for the single-direction
            // tries.
            route.setCanMove(true);
            // No combined route found: try single directions one after another
            if (result.size() <= 0) {
                // White tries up and then left, and a start of type 12 or 3 goes on to down and
                // right. Black mirrors this with down and right, then up and left. Each try runs
                // only while every earlier try left result empty, so the first direction that
                // yields a route wins.
                if (whiteToMove) {
                    route.setRules(EnumSet.of(Direction.canMoveUp));
                    if (super_square) route.getRules().add(Direction.canMoveMultipleSteps);
                    moveGenerator.slide(Direction.canMoveUp, to, route, result);
                    if (result.size() <= 0) {
                        route.setRules(EnumSet.of(Direction.canMoveLeft));
                        if (super_square) route.getRules().add(Direction.canMoveMultipleSteps);
                        moveGenerator.slide(Direction.canMoveLeft, to, route, result);
                    }
                    if (super_square) {
                        if (result.size() <= 0) {
                            route.setRules(EnumSet.of(Direction.canMoveDown));
                            if (super_square) route.getRules().add(Direction.canMoveMultipleSteps);
                            moveGenerator.slide(Direction.canMoveDown, to, route, result);
                            if (result.size() <= 0) {
                                route.setRules(EnumSet.of(Direction.canMoveRight));
                                if (super_square) route.getRules().add(Direction.canMoveMultipleSteps);
                                moveGenerator.slide(Direction.canMoveRight, to, route, result);
                            }
                        }
                    }
                } else {
                    route.setRules(EnumSet.of(Direction.canMoveDown));
                    if (super_square) route.getRules().add(Direction.canMoveMultipleSteps);
                    moveGenerator.slide(Direction.canMoveDown, to, route, result);
                    if (result.size() <= 0) {
                        route.setRules(EnumSet.of(Direction.canMoveRight));
                        if (super_square) route.getRules().add(Direction.canMoveMultipleSteps);
                        moveGenerator.slide(Direction.canMoveRight, to, route, result);
                    }
                    if (super_square) {
                        if (result.size() <= 0) {
                            route.setRules(EnumSet.of(Direction.canMoveUp));
                            if (super_square) route.getRules().add(Direction.canMoveMultipleSteps);
                            moveGenerator.slide(Direction.canMoveUp, to, route, result);
                            if (result.size() <= 0) {
                                route.setRules(EnumSet.of(Direction.canMoveLeft));
                                if (super_square) route.getRules().add(Direction.canMoveMultipleSteps);
                                moveGenerator.slide(Direction.canMoveLeft, to, route, result);
                            }
                        }
                    }
                }
            }
        }

        // Runs on every path, including the empty list returned when from is null.
        moveGenerator.removeLoops(result);
        return result;
    }

    /**
     * Side whose pieces selectStart accepts. ValidateTask and MoveTask search for this side, and
     * requestHint searches for the other side.
     */
    private boolean whiteToMove = true;

    /**
     * Submits one RouteCallable per target. submitTask can block while the pool is suspended, so
     * this call can stall the calling thread until tasks finish.
     */
    private void dispatchRoute(MoveRequest mv, MoveExecutor executor) {
        if (mv.targets != null) {
            if (mv.targets.size() > 0) {
                for (Position target : mv.targets) {
                    executor.submitTask(new RouteCallable(mv.from, target, mv.board, mv.whiteToMove));
                }
            }
        }
    }

    /**
     * Field initializers run before the constructor's initPaints. On the first instance this
     * therefore starts as null, and on later ones as the paint left by an earlier instance, until
     * setWhiteToMove assigns it.
     */
    private Paint highlightPaint = whitePaint;
    /**
     * initPaints replaces this with a new MoveGenerator. findRoutes, collectMoveRoutes, validation
     * and scoring all share that one instance.
     */
    private MoveGenerator moveGenerator = new MoveGenerator();


    // Compares at most the first three steps of both routes
    private boolean isSamePrefix(List<Position> candidate, List<Position> prefix) {
        boolean result = false;
        if (candidate != null && prefix != null) {
            // Returns false when prefix is longer than candidate. Row and column are compared, but
            // type is not. Example: prefix [(5,2),(3,4)] matches candidate [(5,2),(3,4),(1,2)]; a
            // prefix of four or more steps needs only its first three to match.
            if (prefix.size() <= candidate.size()) {
                final int maxPrefix = 3;
                int count = Math.min(maxPrefix, prefix.size());
                for (int i = 0; i < count; i++) {
                    Position prefixPos = prefix.get(i);
                    Position candidatePos = candidate.get(i);
                    if (prefixPos.getCol() != candidatePos.getCol() ||
                            prefixPos.getRow() != candidatePos.getRow()) {
                        return result;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Supplies the Context for resource strings and is invalidated whenever the selection changes.
     */
    private CheckView boardView;

    private CharSequence getText(int id) {
        return boardView.getContext().getText(id);
    }

    /**
     * x becomes a letter counted from 'A' and y a digit counted down from '8', after a leading
     * space. For example, x=2, y=5 gives " C3".
     */
    private String formatPosition(int x, int y) {
        return new StringBuffer(" ").append((char) (x + 65)).append((char) (56 - y)).toString();
    }

    // Converts screen square coordinates to the board's row
    private int toRow(int x, int y) {
        // For x=3, y=2: 7 - (3-2+7)/2 = 7 - 4 = 3. Callers pass only squares with x+y odd, so
        // x-y+7 is even and the division is exact.
        return 7 - (x - y + 7) / 2;
    }

    // Converts screen square coordinates to the board's column
    private int toCol(int x, int y) {
        // For the odd squares callers pass, x+y-1 is even. For example, x=3, y=2 gives (3+2-1)/2 =
        // 2.
        return (x + y - 1) / 2;
    }

    /**
     * Board shown and edited. onRoutesReady replaces it with the accepted route's board, and
     * onValidationDone rebuilds it from originalBoard when a move is refused.
     */
    private Board board;

    /**
     * Compares the types stored in the route's first and last positions: 1 ending as 3, or 4
     * ending as 12. The route must not be empty.
     */
    private boolean isPromotion(List<Position> route) {
        byte start = route.get(0).getType();
        byte end = route.get(route.size() - 1).getType();
        return (start == 1 && end == 3) || (start == 4 && end == 12);
    }

    /**
     * Adds 20 for each position whose type minus 32 is 12 or 3, and 10 for any other type above
     * 32. Positions of type 32 or less add nothing. Example: a route through types 33 and 44
     * scores 10 + 20 = 30.
     */
    private int routeScore(List<Position> route) {
        int score = 0;
        for (Position pos : route) {
            if (pos.getType() > 32) {
                int type = pos.getType() - 32;
                if (type == 12 || type == 3) {
                    score += 20;
                } else {
                    score += 10;
                }
            }
        }
        return score;
    }

    /**
     * Keeps only promotions. If there are none, it returns the input list unchanged.
     */
    private List<Route> filterPromotions(List<Route> routes) {
        List<Route> result = new ArrayList<>();
        for (Route rt : routes) {
            if (isPromotion(rt.getRouteToTarget())) {
                result.add(rt);
            }
        }
        if (result.size() > 0) {
            return result;
        }
        return routes;
    }

    /**
     * Stores each route's routeScore as its weight, which changes the input routes, then keeps
     * only the routes at the maximum. Scores 30, 10 and 30 keep the two routes at 30. When every
     * score is 0, the input list comes back unchanged with all weights set to 0.
     */
    private List<Route> filterBestWeight(List<Route> routes) {
        List<Route> result = new ArrayList<>();
        int maxScore = 0;
        for (Route rt : routes) {
            int score = routeScore(rt.getRouteToTarget());
            rt.setWeight(score);
            if (score > maxScore) {
                maxScore = score;
            }
        }
        if (maxScore > 0) {
            for (Route rt : routes) {
                if (rt.getWeight() > 0) {
                    if (rt.getWeight() == maxScore) {
                        result.add(rt);
                    }
                }
            }
        }
        if (result.size() > 0) {
            return result;
        } else {
            return routes;
        }
    }

    /**
     * Carries HintTask's routes to onRoutesComputed. enforced holds the side flag, which becomes
     * EvaluateTask's params[1].
     */
    private class SearchResult {
        List<Route> routes;
        List<MoveRequest> requests;
        boolean enforced;

        SearchResult(List<Route> routes, List<MoveRequest> requests, boolean enforced) {
            this.routes = routes;
            this.requests = requests;
            this.enforced = enforced;
        }
    }

    /**
     * Set while a move search, validation or hint runs, and requestHint returns false while it is
     * set. onRoutesReady, onValidationDone, deliverResult and setComputing clear it.
     */
    private boolean computing = false;

    /**
     * computeRoutes and scoreRoute shut down the pool they are given, so every search asks this
     * factory for a new MoveExecutor. executors keeps a reference to each pool created.
     */
    class ExecutorFactory {
        private List<MoveExecutor> executors = new ArrayList<>();

        public MoveExecutor createExecutor() {
            MoveExecutor executor = new MoveExecutor(
                    ExecutorConfig.corePoolSize,
                    ExecutorConfig.maxPoolSize,
                    ExecutorConfig.keepAliveSeconds,
                    new ArrayBlockingQueue<Runnable>(10000));
            executors.add(executor);
            return executor;
        }
    }

    /**
     * Second stage of a hint. It runs evaluateInBackground off the UI thread and hands the chosen
     * route to the listener in onPostExecute.
     */
    class EvaluateTask extends AsyncTask {
        private ResultCallback listener;
        private ExecutorFactory executorFactory;

        public EvaluateTask(ResultCallback listener, ExecutorFactory factory) {
            this.listener = listener;
            this.executorFactory = factory;
        }

        /**
         * Uniform choice, with a new Random on each call. bestChoices must not be empty.
         */
        private Route pickRandom(List<Route> bestChoices) {
            return bestChoices.get(new Random().nextInt(bestChoices.size()));
        }

        /**
         * score is the value. forced records that at least one scored route had a positive
         * routeScore.
         */
        class Score {
            int score;
            boolean forced;

            Score() {

            }

            Score(int score, boolean forced) {
                this.score = score;
                this.forced = forced;
            }
        }

        /**
         * Scores the board in rt for the side whiteToMove on a fresh pool. It keeps routes that
         * contain a type above 32 and after which pushChain finds no further such route, then
         * scores them with scoreRoutes. If none qualify, every collected route is scored. With
         * depth above 0 it also scores the other side's replies to each kept route. The result is
         * written into rt's weight.
         */
        private Score scoreRoute(ExecutorFactory factory, Route rt, boolean whiteToMove, int depth) {
            Score result = new Score();
            List<Route> selected = new ArrayList<>();
            Route tmp = new Route();
            tmp.setInField(rt.getInField());
            MoveExecutor executor = factory.createExecutor();
            List<MoveRequest> moves;
            synchronized (this) {
                moves = collectMoveRoutes(tmp.getInField(), whiteToMove);
            }
            // Starting value for the lowest reply score. It is also the score given when the side
            // has no move requests.
            int minscore = 100000;
            if (moves != null) {
                if (moves.size() > 0) {
                    for (MoveRequest mv : moves) {
                        dispatchRoute(mv, executor);
                    }
                    // shutdown lets queued tasks finish but accepts no new ones. awaitTermination
                    // then waits up to 60 seconds, and results are read whether or not every task
                    // finished.
                    executor.shutdown();
                    try {
                        executor.awaitTermination(60, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    List<Route> filtered = executor.getResults();
                    if (filtered.size() > 0) {
                        for (Route candidate : filtered) {
                            // Routes with no position of a type above 32 never qualify here.
                            if (isQuietRoute(candidate.getRouteToTarget())) {
                                continue;
                            }
                            if (candidate != null) {
                                if (candidate.getInField() != null && candidate.getRouteToTarget() != null) {
                                    List<Route> nextRoutes = moveGenerator.pushChain(candidate.getInField(), candidate.getRouteToTarget(), whiteToMove);
                                    boolean quiet = true;
                                    if (nextRoutes != null) {
                                        if (nextRoutes.size() > 0) {
                                            for (Route nextRoute : nextRoutes) {
                                                if (!isQuietRoute(nextRoute.getRouteToTarget())) {
                                                    quiet = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (quiet) {
                                        selected.add(candidate);
                                    }
                                }
                            }
                        }
                    }
                    // When no route passed the filter, scoreRoutes runs over every collected route
                    // instead.
                    if (selected.size() <= 0) {
                        result = scoreRoutes(executor.getResults());
                    } else {
                        if (searchDepth > 1 && depth > 0) {
                            Score rootScore = scoreRoutes(selected);

                            for (Route candidate : selected) {
                                // Passing depth 0 stops the recursion after one reply level. The
                                // flipped side scores the replies on each candidate's own board.
                                Score replyScore = scoreRoute(factory, candidate, !whiteToMove, 0);
                                if (replyScore.score < minscore) {
                                    minscore = replyScore.score;
                                }
                            }
                            // Example: root 30 with reply scores 40 and 50 gives minscore 40,
                            // which exceeds 30, so the score is 30 - 40 = -10. Replies of 20 and
                            // 50 give minscore 20, which does not exceed 30, so the score stays
                            // 30.
                            if (minscore > rootScore.score) {
                                result = new Score(rootScore.score - minscore, false);
                            } else {
                                result = new Score(rootScore.score, false);
                            }
                        } else {
                            result = scoreRoutes(selected);
                        }

                    }
                } else {
                    result = new Score(minscore, false);
                }
            } else {
                result = new Score(minscore, false);
            }
            // Overwrites any weight rt already had, and pickBest reads this weight next.
            rt.setWeight(result.score);
            return result;
        }

        /**
         * Returns the highest routeScore plus 5 for a promotion. forced is true when any route
         * has a positive routeScore. An empty list gives score 0 with forced false.
         */
        private Score scoreRoutes(List<Route> routes) {
            int maxscore = 0;
            int promotionScore;
            int score;
            boolean forced = false;
            for (Route route : routes) {
                promotionScore = 0;
                if (isPromotion(route.getRouteToTarget())) {
                    // Example: a promotion with routeScore 10 scores 15, but another route scoring
                    // 20 still wins with 20 and sets forced.
                    promotionScore = 5;
                }
                score = routeScore(route.getRouteToTarget());
                if (score > 0) {
                    forced = true;
                }
                score = promotionScore + score;
                if (maxscore < score) {
                    maxscore = score;
                }
            }
            return new Score(maxscore, forced);
        }

        /**
         * Scores each route with scoreRoute at depth 1 and groups routes by key. The key is the
         * negated weight when the score is forced and the weight otherwise, so a forced weight of
         * 15 gets key -15. Negative-key routes are then re-checked against replies, and the
         * survivors with the highest weight win. Otherwise the group with the lowest non-negative
         * weight wins. If neither gives a route, a random input route is returned. Returns null
         * for a null or empty list.
         */
        private Route pickBest(ExecutorFactory factory, List<Route> routes, boolean whiteToMove) {
            List<Route> bestChoices = null;
            if (routes != null) {
                if (routes.size() > 0) {
                    Map<Integer, List<Route>> groupsByKey = new HashMap<>();
                    Map<Integer, List<Route>> groupsByWeight = new HashMap<>();
                    Score evaluation;
                    for (Route rt : routes) {
                        evaluation = scoreRoute(factory, rt, whiteToMove, 1);
                        rt.setWeight(evaluation.score);
                        int groupKey;
                        if (evaluation.forced) {
                            groupKey = -rt.getWeight();
                        } else {
                            groupKey = rt.getWeight();
                        }
                        List<Route> group = null;
                        if (groupsByKey.get(groupKey) == null) {
                            group = new ArrayList<>();
                        } else {
                            group = groupsByKey.get(groupKey);
                        }
                        group.add(rt);
                        groupsByKey.put(groupKey, group);
                        groupsByWeight.put(rt.getWeight(), group);
                    }

                    List<Route> bestRoutes = new ArrayList<>();
                    // TreeMap orders keys ascending, so forced groups come first. A forced route
                    // of weight 0 gets key 0 and is not re-checked.
                    Map<Integer, List<Route>> treeSort = new TreeMap<>(groupsByKey);

                    for (Integer key : treeSort.keySet()) {
                        List<Route> subRoutes = treeSort.get(key);
                        if (subRoutes != null && key < 0) {
                            for (Route rt : subRoutes) {
                                // computeRoutes returns null when the side has no move requests,
                                // and such a route is then skipped.
                                List<Route> nextRoutes = computeRoutes(factory.createExecutor(), rt, whiteToMove);
                                if (nextRoutes != null) {
                                    List<Score> resultList = new ArrayList<>();
                                    for (Route nextRoute : nextRoutes) {
                                        List<Route> replies = computeRoutes(factory.createExecutor(), nextRoute, !whiteToMove);
                                        if (replies != null) {
                                            evaluation = scoreRoutes(replies);
                                            // The key is negative, so this lowers the reply score.
                                            // For example, key -15 plus reply score 20 gives 5.
                                            evaluation.score = key + evaluation.score;
                                            resultList.add(evaluation);
                                        }
                                    }
                                    List<Route> acceptedRoutes = new ArrayList<>();
                                    boolean goodRoute = true;
                                    if (resultList.size() > 0) {
                                        for (Score replyScore : resultList) {
                                            // A route survives only if every reply scored forced.
                                            // It is added once per reply, and its weight ends up
                                            // as the last reply's score. An empty resultList keeps
                                            // goodRoute true but adds nothing.
                                            if (replyScore.forced) {
                                                rt.setWeight(replyScore.score);
                                                acceptedRoutes.add(rt);
                                            } else {
                                                goodRoute = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (goodRoute) {
                                        bestRoutes.addAll(acceptedRoutes);
                                    }
                                }
                            }
                        }
                    }
                    // With bestRoutes empty, maxscore stays -200, so the lowest non-negative
                    // weight branch runs.
                    int maxscore = -200, minscore = 200;
                    for (Route rt : bestRoutes) {
                        if (rt.getWeight() > maxscore) {
                            maxscore = rt.getWeight();
                        }
                        if (rt.getWeight() < minscore) {
                            minscore = rt.getWeight();
                        }
                    }
                    bestChoices = new ArrayList<>();
                    // groupsByWeight maps a raw weight to the group list of the last route with that
                    // weight. An equal weight under a different forced state replaces the entry.
                    if (maxscore <= 0) {
                        // Take the routes with the lowest non-negative weight
                        Map<Integer, List<Route>> sortedByWeight = new TreeMap<>(groupsByWeight);
                        Integer key = null;
                        // TreeMap iterates keys in ascending order, so the first key of 0 or more
                        // is the smallest non-negative weight. Weights -5, 0 and 12 give 0.
                        for (Integer i : sortedByWeight.keySet()) {
                            if (i >= 0) {
                                key = new Integer(i);
                                break;
                            }
                        }
                        if (key != null) {
                            bestChoices = sortedByWeight.get(key);
                        } else {
                            bestChoices = null;
                        }
                    } else {
                        for (Route rt : bestRoutes) {
                            if (rt.getWeight() == maxscore) {
                                bestChoices.add(rt);
                            }
                        }
                    }

                    // A null or empty choice falls back to a uniform pick from all routes passed
                    // in.
                    if (bestChoices != null) {
                        if (bestChoices.size() > 0) {
                            if (bestChoices.size() > 1) {
                                return pickRandom(bestChoices);
                            } else {
                                return bestChoices.get(0);
                            }
                        } else {
                            return pickRandom(routes);
                        }
                    } else {
                        return pickRandom(routes);
                    }
                }
            }
            return null;
        }

        /**
         * params[0] is the route list and params[1] a Boolean side flag. Promotions are
         * preferred first, then the highest routeScore. Only a tie of more than one route goes to
         * the expensive pickBest, and it receives the opposite side.
         */
        protected Route evaluateInBackground(Object... params) {
            List<Route> possibleRoutes = (List<Route>) params[0];
            // params[1] must be a non-null Boolean because it is unboxed here.
            boolean whiteToMove = (Boolean) params[1];

            if (possibleRoutes != null) {
                if (possibleRoutes.size() > 0) {
                    // Both filters fall back to their input when nothing matches. For a non-empty
                    // input, bestRoutes is therefore never empty, and exactly one route is
                    // returned directly.
                    List<Route> promotionRoutes = filterPromotions(possibleRoutes);
                    List<Route> bestRoutes = filterBestWeight(promotionRoutes);
                    if (bestRoutes.size() > 1) {
                        // Only ties reach pickBest, which runs many pool searches. It is given the
                        // side opposite params[1].
                        return pickBest(executorFactory, bestRoutes, !whiteToMove);
                    } else if (bestRoutes.size() > 0) {
                        return bestRoutes.get(0);
                    }
                }
                return null;
            } else {
                return null;
            }
        }

        /**
         * Runs on the UI thread. The flags are cleared only when a listener was given. With a null
         * listener, computing stays set, and requestHint keeps returning false until setComputing
         * clears it.
         */
        protected void deliverResult(Route result) {
            super.onPostExecute(result);
            if (listener != null) {
                pendingHint = false;
                computing = false;
                listener.onResult(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return evaluateInBackground(params);
        }

        @Override
        protected void onPostExecute(Object s) {
            deliverResult((Route) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * True when no position has a type above 32, including for an empty route. Such routes add
     * nothing to routeScore.
     */
    private boolean isQuietRoute(List<Position> route) {
        for (Position pos : route) {
            if (pos.getType() > 32) {
                return false;
            }
        }
        return true;
    }


    /**
     * First stage of a hint. It computes every route for the given side on a new pool, then starts
     * an EvaluateTask that uses the same callback and ExecutorFactory.
     */
    class HintTask extends AsyncTask {
        private ResultCallback callback;

        ExecutorFactory executorFactory;

        public HintTask(ResultCallback callback) {
            this.callback = callback;
            executorFactory = new ExecutorFactory();
        }

        /**
         * params[0] is a Route whose board is searched, and params[1] is the Boolean side.
         */
        protected SearchResult computeInBackground(Object... params) {
            Route searchRoute = (Route) params[0];
            boolean whiteToMove = (Boolean) params[1];
            List<Route> routes = computeRoutes(executorFactory.createExecutor(), searchRoute, whiteToMove);
            return new SearchResult(routes, null, whiteToMove);
        }

        protected void onRoutesComputed(SearchResult result) {
            super.onPostExecute(result);
            // result.routes may be null when the side has no move requests. evaluateInBackground
            // then returns null, and that null reaches the callback.
            new EvaluateTask(callback, executorFactory).execute(result.routes, result.enforced);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return computeInBackground(params);
        }

        @Override
        protected void onPostExecute(Object s) {
            onRoutesComputed((SearchResult) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Decides off the UI thread whether the user's route must give way to routes containing types
     * above 32, and fills enforcedRoutes with the required ones.
     */
    class ValidateTask extends AsyncTask {
        public ValidateTask() {

        }

        /**
         * Handles three cases for a route with a type above 32, or for one without. A route with
         * such a type is refused only when pushChain finds a further such route from its end;
         * otherwise it stands. A route without one is refused when any generated move has a type
         * above 32. The return value is the message to show, or null when the move stands.
         */
        protected CharSequence validateMove(Object... params) {
            boolean captureFound = false;
            CharSequence message = null;
            synchronized (this) {
                Route userRoute = (Route) params[0];
                List<Route> found = null;
                boolean haveChain = false;
                if (userRoute != null && userRoute.getInField() != null && userRoute.getRouteToTarget() != null) {
                    if (!isQuietRoute(userRoute.getRouteToTarget())) {
                        List<Route> nextRoutes = moveGenerator.pushChain(userRoute.getInField(), userRoute.getRouteToTarget(), whiteToMove);
                        if (nextRoutes != null) {
                            if (nextRoutes.size() > 0) {
                                for (int i = 0; i < nextRoutes.size(); i++) {
                                    Route rt = nextRoutes.get(i);
                                    if (!isQuietRoute(rt.getRouteToTarget())) {
                                        haveChain = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (haveChain) {
                            found = moveGenerator.generateMoves(userRoute.getInField(), whiteToMove);
                            message = getText(R.string.pleasedoenforcedmore);
                        } else {
                            found = null;
                        }
                    } else {
                        found = moveGenerator.generateMoves(userRoute.getInField(), whiteToMove);
                        message = getText(R.string.pleasedoenforced);
                    }
                }

                if (found != null) {
                    if (found.size() > 0) {
                        // Group capturing routes by their start square
                        Map<String, List<Route>> routesByStart = new HashMap<>();
                        // Replaced only when generateMoves returned a non-empty list. Otherwise
                        // the previous list is kept.
                        enforcedRoutes = new ArrayList<>();
                        int foundCount = found.size();
                        for (int i = 0; i < foundCount; i++) {
                            Route route = found.get(i);
                            if (!isQuietRoute(route.getRouteToTarget())) {
                                captureFound = true;
                            } else {
                                continue;
                            }
                            Position startPos = route.getRouteToTarget().get(0);
                            // Row and column digits are joined as text, so row 5, column 2 gives
                            // "52".
                            String startKey = String.valueOf(startPos.getRow()) + String.valueOf(startPos.getCol());
                            List<Route> startRoutes = routesByStart.get(startKey);
                            if (startRoutes == null) {
                                startRoutes = new ArrayList<>();
                            }
                            startRoutes.add(route);
                            routesByStart.put(startKey, startRoutes);

                        }
                        for (String startKey : routesByStart.keySet()) {
                            List<Route> startRoutes = routesByStart.get(startKey);
                            if (startRoutes != null) {
                                int count = startRoutes.size();
                                // Weights of 0 or less never raise best. If every weight is 0 or
                                // less, best stays 0 and the second pass adds only routes weighing
                                // exactly 0.
                                int best = 0;
                                if (count > 0) {
                                    for (int i = 0; i < count; i++) {
                                        Route route = startRoutes.get(i);
                                        int score = 0;
                                        if (haveChain) {
                                            // When the user's route continues into a further
                                            // chain, only generated routes whose first steps match
                                            // it (via isSamePrefix) are weighed or kept.
                                            if (!isSamePrefix(route.getRouteToTarget(), userRoute.getRouteToTarget())) {
                                                continue;
                                            }
                                            score = RouteUtils.weight(route.getRouteToTarget());
                                            if (score <= best) continue;
                                        } else {
                                            score = RouteUtils.weight(route.getRouteToTarget());
                                            if (score <= best) continue;
                                        }
                                        best = score;
                                    }
                                }
                                // Second pass over the same start group. It adds every route, not
                                // just the first, whose weight equals that group's best, so ties
                                // all become enforced routes.
                                count = startRoutes.size();
                                if (count > 0) {
                                    for (int i = 0; i < count; i++) {
                                        Route route = startRoutes.get(i);

                                        if (haveChain) {
                                            if (!isSamePrefix(route.getRouteToTarget(), userRoute.getRouteToTarget())) {
                                                continue;
                                            }
                                            if (best == RouteUtils.weight(route.getRouteToTarget())) {
                                                enforcedRoutes.add(route);
                                            }
                                        } else {
                                            if (best == RouteUtils.weight(route.getRouteToTarget())) {
                                                enforcedRoutes.add(route);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
            // captureFound is set only when some generated route has a type above 32. Without one,
            // the move stands even if a message was chosen.
            if (captureFound) {
                return message;
            } else {
                return null;
            }

        }


        /**
         * Runs on the UI thread, so onValidationDone may update the view and listeners.
         */
        protected void onValidated(CharSequence result) {
            super.onPostExecute(result);
            onValidationDone(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return validateMove(params);
        }

        @Override
        protected void onPostExecute(Object s) {
            onValidated((CharSequence) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Rebuilds the four static paints, so each constructor call replaces the paints all instances
     * read. It also resets the selection: no selected route, single-move mode, highlighting on and
     * selectable.
     */
    private void initPaints() {
        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        moveGenerator = new MoveGenerator();
        greenPaint = new Paint();
        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setColor(Color.GREEN);
        bluePaint = new Paint();
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(Color.BLUE);
        selectedMove = -1;
        multipleMoves = false;
        highlightEnabled = true;
        selectable = true;
    }

    public MoveHelper(CheckView target) {
        boardView = target;
        pendingHint = false;
        initPaints();
    }

    private static Paint whitePaint;
    private static Paint blackPaint;
    private static Paint greenPaint;
    private static Paint bluePaint;

    /**
     * Returns green or blue when the square lies on the selected candidate route, otherwise the
     * default passed in. The row here is (x - y + 7) / 2, so x=3, y=2 gives 4.
     */
    public Paint colorForSquare(int x, int y, Paint defaultPaint) {
        int row;
        int col;
        // selectedMove of 0 or more requires candidates to hold a route at that index.
        if (selectedMove >= 0) {
            List<Position> route = candidates.get(selectedMove).getRouteToTarget();
            row = (x - y + 7) / 2;
            col = toCol(x, y);
            for (Position pos : route) {
                if (pos.getRow() == row && pos.getCol() == col) {
                    // ^ binds tighter than ?:, so the result is green when exactly one of
                    // whiteToMove and !highlightEnabled holds: white to move with highlighting on,
                    // or black to move with it off. Any other combination gives blue.
                    defaultPaint = whiteToMove ^ !highlightEnabled ? greenPaint : bluePaint;
                }
            }
        }
        return defaultPaint;
    }

    public Board getBoard() {
        return board;
    }

    /**
     * Runs every findRoutes search for whiteToMove on tmp's board using the given pool, then shuts
     * the pool down, so each executor serves one call. It keeps routes with a type above 32 after
     * which pushChain finds no further such route. If none qualify, the executor's whole result
     * list is returned. Returns null when the side has no move requests.
     */
    public List<Route> computeRoutes(MoveExecutor executor, Route tmp, Boolean whiteToMove) {
        List<Route> selected = new ArrayList<>();
        List<MoveRequest> moves;
        synchronized (this) {
            moves = collectMoveRoutes(tmp.getInField(), whiteToMove);
        }
        if (moves != null && moves.size() > 0) {
            for (MoveRequest mv : moves) {
                dispatchRoute(mv, executor);
            }
            executor.shutdown();
            try {
                executor.awaitTermination(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            List<Route> filtered = executor.getResults();
            if (filtered.size() > 0) {
                for (Route candidate : filtered) {
                    if (isQuietRoute(candidate.getRouteToTarget())) {
                        continue;
                    }
                    if (candidate != null) {
                        if (candidate.getInField() != null && candidate.getRouteToTarget() != null) {
                            List<Route> nextRoutes = moveGenerator.pushChain(candidate.getInField(), candidate.getRouteToTarget(), whiteToMove);
                            boolean quiet = true;
                            if (nextRoutes != null) {
                                if (nextRoutes.size() > 0) {
                                    for (Route nextRoute : nextRoutes) {
                                        if (!isQuietRoute(nextRoute.getRouteToTarget())) {
                                            quiet = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (quiet) {
                                selected.add(candidate);
                            }
                        }
                    }
                }
            }
            if (selected.size() <= 0) {
                selected = filtered;
            }
        } else {
            return null;
        }
        return selected;
    }

    public void setSelectedMove(int selected) {
        this.selectedMove = selected;
    }

    private Position selectedPosition;
    private Position targetPosition;

    public void setBoard(Board board) {
        this.board = board;
    }

    /**
     * The route is built on originalBoard, so setOriginalBoard must be called first. The outcome
     * arrives in onValidationDone on the UI thread.
     */
    public void startValidation(Board resultBoard, List<Position> selectedPath, ResultListener listener) {
        computing = true;
        if (messageListener != null) {
            messageListener.showMessage(getText(R.string.movevalidating));
        }
        resultListener = listener;
        Route userRoute;
        userRoute = new Route();
        userRoute.setInField(originalBoard);
        userRoute.setRouteToTarget(selectedPath);
        new ValidateTask().execute(userRoute);
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * A non-null errorCode means the move is refused: the message is shown, board is rebuilt from
     * originalBoard, and the listener receives true. A null errorCode passes false and leaves
     * board as it is.
     */
    public void onValidationDone(CharSequence errorCode) {
        computing = false;
        boolean result = false;
        if (errorCode != null) {
            result = true;
            if (messageListener != null) {
                messageListener.showMessage(errorCode);
            }
            board = new Board(originalBoard);
        }
        if (resultListener != null) {
            resultListener.onMoveValidated(result);
        }
    }


    private List<Route> candidates;

    ResultListener resultListener;
    MessageListener messageListener;
    private boolean multipleMoves;
    /**
     * Index into candidates of the route to highlight, or -1 for none.
     */
    private int selectedMove;

    public void setCandidates(List<Route> candidates) {
        this.candidates = candidates;
    }

    public void setPieceMap(Map<Integer, Piece> pieceMap) {
        this.pieceMap = pieceMap;
    }

    private Map<Integer, Piece> pieceMap;

    private Board originalBoard;

    public void setComputing(boolean b) {
        computing = b;
    }

    /**
     * Clears any earlier selection, then accepts only a square with x+y odd that maps to row 0-7
     * and column 0-6. That square must hold a piece of the side to move: 1 or 3 for white, 4 or 12
     * for black. On success it stores the start, redraws and names the square in a message.
     */
    public boolean selectStart(int x, int y) {
        if (board == null) {
            return false;
        }

        int row;
        int col;
        selectedPosition = null;
        selectedMove = -1;
        multipleMoves = false;
        selectable = true;
        if ((x + y) % 2 == 1) {
            row = toRow(x, y);
            col = toCol(x, y);
            if (row > -1 && row < 8) {
                if (col > -1 && col < 7) {
                    if (whiteToMove && (board.getField()[row][col] == 1 || board.getField()[row][col] == 3) ||
                            !whiteToMove && (board.getField()[row][col] == 4 || board.getField()[row][col] == 12)
                            ) {
                        selectedPosition = new Position(row, col, board.getField()[row][col]);
                        targetPosition = null;
                        boardView.invalidate();
                        if (messageListener != null) {
                            messageListener.showMessage(boardView.getContext().getText(R.string.youstartposition) + " " + formatPosition(x, y) + boardView.getContext().getText(R.string.selectdestination));
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts a hint only when pendingHint is set and no task is computing. The search runs for the
     * side opposite whiteToMove, and EvaluateTask flips that flag again before pickBest.
     */
    public boolean requestHint(Board resultBoard, ResultCallback resultCallback) {
        if (!pendingHint) {
            return false;
        }
        if (computing) {
            return false;
        }
        computing = true;
        Route route = new Route();
        route.setInField(resultBoard);
        new HintTask(resultCallback).execute(route, !whiteToMove);
        return true;
    }

    public List<Route> getCandidates() {
        return candidates;
    }


    /**
     * Stores a new Board built from the argument. startValidation and onValidationDone read it.
     */
    public void setOriginalBoard(Board originalBoard) {
        this.originalBoard = new Board(originalBoard);
    }

    private List<Route> enforcedRoutes;

    public void setEnforcedRoutes(List<Route> enforcedRoutes) {
        this.enforcedRoutes = enforcedRoutes;
    }

    public void setWhiteToMove(boolean whiteToMove) {
        this.whiteToMove = whiteToMove;
        this.highlightPaint = whiteToMove ? whitePaint : blackPaint;
    }

    /**
     * On a square with x+y odd inside the board, a search starts when a start is selected and the
     * square is empty (type 0) or is the start itself; the method then returns true. On a square
     * with x+y even, it clears a current selection and returns true, or returns false when nothing
     * was selected.
     */
    public boolean selectTarget(int x, int y) {
        int row;
        int col;
        if ((x + y) % 2 == 1) {
            row = toRow(x, y);
            col = toCol(x, y);
            if (row < 0 || row > 7 || col < 0 || col > 6) return false;
            if (selectedPosition != null && board.getField()[row][col] == 0 ||
                    selectedPosition != null && selectedPosition.getRow() == row && selectedPosition.getCol() == col
                    ) {
                targetPosition = new Position(row, col, board.getField()[row][col]);
                computing = true;
                if (messageListener != null) {
                    messageListener.showMessage(getText(R.string.movevalidating));
                }
                // Emptied while the search runs; onRoutesReady replaces it with the result.
                candidates = new ArrayList<>();
                // whiteToMove is passed on to findRoutes, where it also picks the non-king
                // directions.
                new MoveTask(new RouteCallback() {
                    @Override
                    public void onRoutes(List<Route> result) {
                        onRoutesReady(result);
                    }
                }).execute(selectedPosition, targetPosition, board, whiteToMove);
            } else {
                return false;
            }
        } else {
            if (selectedPosition != null) {
                selectedPosition = null;
                boardView.invalidate();
                selectedMove = -1;
                multipleMoves = false;
                if (messageListener != null) {
                    messageListener.showMessage(getText(R.string.selectstartposition));
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on the UI thread. A null list arrives when findRoutes had no target, and the user is
     * asked to pick a finish. An empty list clears the start selection. A single route is accepted
     * at once. Several routes set multipleMoves, and the user then picks one through
     * setSelectedMove.
     */
    public void onRoutesReady(List<Route> routes) {
        computing = false;
        selectedMove = -1;
        multipleMoves = false;
        if (routes == null) {
            if (messageListener != null) {
                messageListener.showMessage("" + getText(R.string.pleaseselectfinish));
            }
        } else {
            candidates = routes;
            if (candidates.size() < 1) {
                if (messageListener != null) {
                    messageListener.showMessage(getText(R.string.moveinvalid));
                }
                selectedPosition = null;
                selectedMove = -1;
                multipleMoves = false;
            } else if (candidates.size() == 1) {
                if (messageListener != null) {
                    messageListener.showMessage(getText(R.string.moveaccepted));
                }
                selectedMove = 0;
                // board now refers to the route's own Board, and checkTurn2Super is applied to it
                // with the route's path.
                board = candidates.get(0).getInField();
                board.checkTurn2Super(candidates.get(0).getRouteToTarget());
                multipleMoves = false;
                boardView.notifyValidMove();
                // Returns before invalidate because notifyValidMove tells the view instead.
                return;
            } else if (candidates.size() > 1) {
                if (messageListener != null) {
                    messageListener.showMessage(getText(R.string.movemultiple));
                }
                multipleMoves = true;
                selectedMove = -1;
            }
            boardView.invalidate();
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isComputing() {
        return computing;
    }

    public Position getSelectedPosition() {
        return selectedPosition;
    }

    public void setPendingHint(boolean pendingHint) {
        this.pendingHint = pendingHint;
    }

    public Position getTargetPosition() {
        return targetPosition;
    }

    public void setMultipleMoves(boolean multipleMoves) {
        this.multipleMoves = multipleMoves;
    }

    public int getSelectedMove() {
        return selectedMove;
    }

    public void setMyTurn(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public boolean isSelectable() {
        return selectable;
    }


    private boolean highlightEnabled;
    private boolean selectable;

    public Map<Integer, Piece> getPieceMap() {
        // Created on first access, so callers never get null.
        if (pieceMap == null) {
            pieceMap = new HashMap<>();
        }
        return pieceMap;
    }

    public List<Route> getEnforcedRoutes() {
        return enforcedRoutes;
    }

    public boolean isMultipleMoves() {
        return multipleMoves;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    /**
     * Runs findRoutes off the UI thread. The params are from, to, board and the Boolean side, in
     * that order. The routes go to the callback on the UI thread.
     */
    class MoveTask extends AsyncTask {
        private RouteCallback callback;

        public MoveTask(RouteCallback callback) {
            this.callback = callback;
        }

        protected List<Route> searchInBackground(Object... params) {
            Position from = (Position) params[0];
            Position to = (Position) params[1];
            Board board = (Board) params[2];
            Boolean whiteToMove = (Boolean) params[3];
            synchronized (this) {
                return MoveHelper.this.findRoutes(from, to, board, whiteToMove);
            }
        }

        protected void deliverRoutes(List<Route> result) {
            super.onPostExecute(result);
            callback.onRoutes(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return searchInBackground(params);
        }

        @Override
        protected void onPostExecute(Object s) {
            deliverRoutes((List<Route>) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Receives the hint route, or null when no route was found.
     */
    public interface ResultCallback {
        void onResult(Route result);
    }
}
