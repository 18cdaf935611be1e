/*
 * Runs one live board screen. A value listener for each board key passes every session snapshot to
 * handleBoardSnapshot. That method skips snapshots that repeat the remembered status, timestamps,
 * cells and routes; otherwise it refreshes the move timer, loads partner profiles when none is
 * cached, and redraws through updateBoardView. w starts the board watch, connection watches,
 * counterparty online listener, chat listener and counterparty search, and x stops them again.
 * Partner loading runs through a chain of inner listener classes, each holding the one before it,
 * and ends in updateBoardView. Shared state sits in SessionManager (match, chat key, profiles,
 * counterparty id) and in the fields that remember the last changed snapshot.
 */
package com.torrovel.sharefav;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.e.c_2;
import com.google.android.gms.e.g;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.sharefav.adapter.MoveHelper;
import com.torrovel.sharefav.handlers.MessageListener;
import com.torrovel.sharefav.handlers.ResultListener;
import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.ChatMessage;
import com.torrovel.sharefav.model.JsonPayload;
import com.torrovel.sharefav.model.LookingRecord;
import com.torrovel.sharefav.model.LookingUpdate;
import com.torrovel.sharefav.model.Match;
import com.torrovel.sharefav.model.Player;
import com.torrovel.sharefav.model.Position;
import com.torrovel.sharefav.model.RemoteMessage;
import com.torrovel.sharefav.model.Route;
import com.torrovel.sharefav.model.UserProfile;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.utilities.RouteUtils;
import com.torrovel.sharefav.view.CheckView;
import com.pww.androidconnect.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class BoardFragment extends BaseFragment {

	/**
	 * Looked up in d. Its adapter is a MoveHelper installed by d and again by switchToBoard, and
	 * every redraw and move goes through that adapter.
	 */
	private CheckView boardView;
	/**
	 * Key of the watched board. It is read from BoardActivity in d and replaced by switchToBoard,
	 * or by the onFound branch in handleBoardSnapshot after a match reaches status 3.
	 */
	private String boardId;
	/**
	 * Handle from watchConnection in startBoardSession. stopBoardSession stores the result of
	 * unwatchConnection back here.
	 */
	private ValueEventListener counterpartyOnlineWatch;
	/**
	 * Along with lastOpponentTimestamp, lastStatus, lastBoardCells and lastRoutes, this is the
	 * snapshot memory that isUnchangedState compares against. d and switchToBoard set the
	 * timestamps to 0 and lastStatus to -1, so a first snapshot with any other status counts as
	 * changed.
	 */
	private long lastPartnerTimestamp;
	private long lastOpponentTimestamp;
	private int lastStatus;
	/**
	 * Non-null only while a chat listener is attached from here. startMessageListener attaches
	 * only when this is null and stopMessageListener resets it, so calls do not stack listeners.
	 */
	private ChildEventListener messageListener;

	/**
	 * Copy of the packed route strings from the last changed snapshot, compared element by element
	 * in hasSameRoutes.
	 */
	private List<String> lastRoutes;

	/**
	 * Copy of the cell list from the last changed snapshot. Null means no board is recorded, and
	 * hasSameBoardCells treats null as different from any non-null list.
	 */
	private List<Integer> lastBoardCells;

	/**
	 * Set in onViewCreated. Status text, move times, online flags and match updates all go through
	 * it.
	 */
	BoardActivity boardActivity;

	/**
	 * Most recently built alert. Each new dialog overwrites it, and switchToBoard and x dismiss
	 * whatever it holds.
	 */
	private AlertDialog dialog;

	/**
	 * Grace window in seconds used by updateTimeLimit. A value of 0 means it is not set yet, and
	 * the grace check is then skipped.
	 */
	private long moveTimeLimit = 0;

	private boolean interstitialShown = false;
	/**
	 * One watch listener per board key. Entries stay after stopBoardChecking, so a listener's
	 * closed flag keeps blocking that key until d builds a new map.
	 */
	private Map<String, SessionWatchListener> boardListeners;
	/**
	 * Set to false while the reward dialog is open and by markInterstitialShown.
	 * enableInterstitial and a cancelled reward dialog set it back to true.
	 */
	private boolean canShowInterstitial = true;
	/**
	 * Listener on du/<counterparty id>/<counterparty profile fbid>. It must be null before
	 * startCounterpartyOnlineCheck attaches another one.
	 */
	private ValueEventListener cpOnlineListener;
	/**
	 * Handle from watchConnection for the looking-for-counterparty entry. startBoardSession or
	 * PartnerOnlineCallback.onMatch sets it, and stopBoardSession releases it.
	 */
	ValueEventListener lookingForCpWatch;

	/**
	 * Value listener with two flags. closed makes snapshots be ignored and stops
	 * startBoardChecking from reattaching the listener. running marks it as attached, so a second
	 * start for the same key does nothing.
	 */
	abstract class SessionWatchListener implements ValueEventListener {
		boolean closed;
		boolean running;

		public SessionWatchListener(boolean closed) {
			super();
			this.closed = closed;
			this.running = false;
		}

	}

	/**
	 * Passes each non-null snapshot to handleBoardSnapshot unless the listener is closed.
	 * Cancellations are only logged.
	 */
	class BoardWatchListener extends SessionWatchListener {
		public BoardWatchListener(boolean closed) {
			super(closed);
		}

		@Override
		public void onDataChange(DataSnapshot snapshot) {
			Log.d("BoardFragment",
					"BoardRetreived  = " + snapshot.toString());

			// closed is checked on every delivery, so stopBoardChecking with forceDelete true
			// silences this listener even for a snapshot it still receives.
			if (snapshot != null && !this.closed) {

				handleBoardSnapshot(snapshot);
			}
		}

		@Override
		public void onCancelled(DatabaseError databaseError) {
			// Failed to read value
			Log.d("BoardFragment",
					"BoardRetreived onCancelled = " + databaseError.b());

		}

	}

	/**
	 * Handles every board snapshot, whether it comes from the live watch or from a one-off read. A
	 * missing signed-in user id, or a missing board, sends the user back through leaveBoard.
	 */
	private void handleBoardSnapshot(DataSnapshot snapshot) {
		if (user.a() != null) {
			Match match = null;

			// The stored match is a clone of the parsed value. It is null when the snapshot holds
			// no match, which leads to the deleted-board branch below.
			synchronized (snapshot) {
				Match temp_match = snapshot.getValue(Match.class);
				if (temp_match != null) {
					match = temp_match.clone();
				}

			}

			// The match is stored before any skip check, so SessionManager holds the newest match
			// even for snapshots that are skipped below.
			SessionManager.getInstance().setMatch(match);

			if (match != null) {

				// When the chat key is null, empty or different from match.getD(), the chat
				// listener moves to the new key. It must be stopped first, because
				// stopMessageListener detaches through the path built from the key that is current
				// when it runs.
				if (SessionManager.getInstance().getChatKey() == null
						|| (SessionManager.getInstance().getChatKey() != null &&
								(SessionManager.getInstance().getChatKey().isEmpty()
								|| !SessionManager
								.getInstance().getChatKey()
								.equals(match.getD())))) {
					stopMessageListener();

					SessionManager.getInstance().setChatKey(match.getD());

					startMessageListener();

				}

				// isUnchangedState runs first and records the new state even when the isComputing
				// check then returns. The same snapshot arriving again later is therefore treated
				// as unchanged.
				if (isUnchangedState(match)
						|| boardView.getBoardAdapter()
								.isComputing()) {
					return;
				}

				updateTimeLimit(match);

				// Status 3 is the value requestBoardDeletion passes for sessions/<key>/s. Any
				// other status is drawn, and the partner is loaded first when no counterparty
				// profile is cached.
				if (match.getS() != 3) {
					if (SessionManager.getInstance().getProfile() == null) {
						// With no cached profile, the route to updateBoardView goes through
						// searchCounterparties and the partner profile listeners instead of the
						// direct calls below.
						PartnerLoadTask task = new PartnerLoadTask(this,
								match);
						searchCounterparties(task);
					} else {
						boardActivity.updateMatch(getUserId(),
								match);
						updateBoardView(getUserId(),
								match);
					}
				} else {
					// The old board's watch is closed before the search, so its later snapshots
					// are ignored and it cannot be restarted from boardListeners.
					stopBoardChecking(boardId, true);
					// onNone leaves the board. onFound moves the watch to the returned session key
					// and resets the per-board timer and cells.
					findSession(new Callbacks.LoginCallback() {

						@Override
						public void onNone() {
							leaveBoard();

						}

						@Override
						public void onFound(String sessionKey) {
							boardId = sessionKey;
							moveTimeLimit = 0;
							// the new board's first snapshot must not be compared with the old board
							lastBoardCells = null;

							startBoardChecking(sessionKey);

						}
					});

				}
			} else {
				// board was deleted

				DatabaseReference sref = FirebaseDatabase.a()
						.a("du/" + getUserId() + "/"
								+ this.user.a() + "/s");
				// leaveBoard runs when this write completes, whether or not it succeeded.
				sref.a((Object) "").a(new c_2<Void>() {

					@Override
					public void a(
							g<Void> task) {
						leaveBoard();

					}
				});
			}
		} else {
			leaveBoard();
		}
	}

	/**
	 * A move that startValidation accepts is sent on to checkDefeatAsync. A rejected move only clears
	 * the selection.
	 */
	private void submitMove(final Board board, final List<Position> moves) {
		boardView.getBoardAdapter().startValidation(board,
				moves, new ResultListener() {

					@Override
					public void onMoveValidated(boolean result) {
						if (!result) {
							checkDefeatAsync(boardId, getUserId(),
									SessionManager.getInstance().getCounterpartyId(), board,
									moves);
						} else {
							boardView.reset();
						}
					}

				});
	}

	/**
	 * Passes the board id, both user ids, the board and the moves to SessionUpdateTask in this
	 * order, together with the callback.
	 */
	private void sendMoveRequest(String boardid, String firstuserid,
			String seconduserid, Board board, List<Position> moves,
			BaseFragment.ResultCallback callback) {
		new BaseFragment.SessionUpdateTask(callback).execute(boardid,
				firstuserid, seconduserid, board, moves);
	}

	/**
	 * Runs in a fixed order. createSession runs first, and only on its success are the routes
	 * cleared and status 3 written. The g entry is touched only after the status write completes.
	 */
	private void requestBoardDeletion(final String seconduserkey,
			final String userkey, boolean white, final String boardKey, final String nextKey) {

		// The payload carries the own profile's user id with r set to 1. It is serialized and
		// passed to createSession along with the current chat key and nextKey.
		JsonPayload payload = new JsonPayload();
		payload.setU(SessionManager.getInstance().getUserProfile().getUserid());
		payload.setR(1);
		createSession(getUserId(), seconduserkey,
				userkey, payload.toJson(), white,
				SessionManager.getInstance().getChatKey(), nextKey, new Callbacks.ErrorCallback() {

					@Override
					public void onSuccess(String s) {
						// A selection of -1 with null candidate and enforced routes is the same
						// empty state that updateBoardView sets when a match has no routes.
						boardView.getBoardAdapter().setSelectedMove(-1);
						boardView.getBoardAdapter().setCandidates(null);
						boardView.getBoardAdapter().setEnforcedRoutes(null);

						DatabaseReference sref = FirebaseDatabase.a()
								.a("sessions/"
										+ boardKey
										+ "/s");

						sref.a(Integer.valueOf(3)).a(
								new c_2<Void>() {

									@Override
									public void a(
											g<Void> task) {
										Log.d("BoardFragment",
												"BoardR  = "
														+ boardId
														+ " marked for deletion");

										DatabaseReference cfref = FirebaseDatabase
												.a()
												.a("g");

										cfref.a((Object) ServerValue.a)
												.a(new c_2<Void>() {

													@Override
													public void a(
															g<Void> cleanupTask) {
														Log.d("BoardFragment",
																"BoardR Cleanup flag set");

													}

												});
									}
								});

					}
				});

	}

	/**
	 * Detaches the board's listener from sessions/<boardKey> and records forceDelete in its closed
	 * flag. With true, startBoardChecking never reattaches that key. Null or empty keys, and keys
	 * that were never started, are ignored.
	 */
	private void stopBoardChecking(final String boardKey,
			boolean forceDelete) {

		if (boardKey != null && !boardKey.isEmpty()) {
			SessionWatchListener watch = boardListeners.get(boardKey);
			if (watch != null) {
				Log.d("BoardFragment",
						"BoardR stop board checking for "
								+ boardKey);
				
				this.database.a("sessions").a(boardKey)
						.c(watch);
				// The listener stays in boardListeners, so these flags carry over to later
				// startBoardChecking calls.
				watch.closed = forceDelete;
				watch.running = false;

			}
		}

	}

	/**
	 * Returns whether requestHint can try a route. The callback either submits the found route or,
	 * when no route is found, writes the finish data from buildMoveData.
	 */
	private boolean validateMoveRoute(MoveHelper moveHelper, Board board) {

		boolean canTry = moveHelper.requestHint(board,
				new MoveHelper.ResultCallback() {

					@Override
					public void onResult(Route route) {

						if (route != null) {

							// The found route is checked with "r" as the first user id and the own
							// id as the second, the reverse of the order submitMove uses.
							checkDefeatAsync(boardId, "r",
									getUserId(), route.getInField(),
									route.getRouteToTarget());

						} else {
							// buildMoveData places "r" in the first slot, which it flags firstWon,
							// and the own id in the second, which it flags secondLost.
							BaseFragment.UpdateData data = buildMoveData(boardId, "r",
									getUserId(), null, null);
							updateSession(data);
						}

					}
				});

		return canTry;
	}

	/**
	 * Decides whether a snapshot can be skipped. It returns true only when the status equals
	 * lastStatus and either both move timestamps are unchanged or the cells and routes equal the
	 * stored copies. A status that differs from lastStatus always counts as changed, and only the
	 * status is recorded in that case.
	 */
	private boolean isUnchangedState(Match match) {
		// Example: with lastStatus 1 and stored timestamps 500 and 600, a snapshot with status 1
		// and timestamps 500 and 600 is skipped. Status 1 with 500 and 700 stores 700 and is then
		// skipped only if the cells and routes equal the stored lists.
		if (match.getS() == this.lastStatus) {
			if (match.getP().getD() == this.lastPartnerTimestamp
					&& match.getO().getD() == this.lastOpponentTimestamp) {
				return true;
			} else {
				this.lastPartnerTimestamp = match.getP().getD();
				this.lastOpponentTimestamp = match.getO().getD();
				
				
				this.lastStatus = match.getS();
				
				if (hasSameState(match)){
					return true;
				}
				
				// update variable on match
				this.lastBoardCells = (match.getB() == null) ? null
						: new ArrayList<>(match.getB());
				// New lists are stored only when the cells or routes differ, so the stored copies
				// always belong to the last changed snapshot.
				this.lastRoutes = (match.getL() != null) ? new ArrayList<>(match.getL()) : null;

			}
		} else {
			// Only the status is recorded here. The timestamps keep their old values, so a later
			// snapshot with this status and those old timestamps would count as unchanged.
			this.lastStatus = match.getS();
		}

		return false;
	}

	private void enableInterstitial() {
		this.canShowInterstitial = true;
		Log.d("BoardFragment",
				"loadRewardedVideoAd canshowinterstitialad: "
						+ this.canShowInterstitial);
	}

	/**
	 * Starts, in order: the board watch, the own connection watch, the looking-for-counterparty
	 * watch when a looking key exists, the counterparty online listener, the chat listener and the
	 * counterparty search. stopBoardSession undoes each of these.
	 */
	private void startBoardSession() {
		Log.d("BoardFragment", "BoardR start boardactivity");
		startBoardChecking(this.boardId);
		counterpartyOnlineWatch = watchConnection(counterpartyOnlineWatch, new Callbacks.SessionCallback() {

			@Override
			public void onOnline() {

				Log.d("BoardFragment", "SelectCP online");

				// Each time the connection comes online, the online flag is shown, and the o and l
				// entries under du/<own id>/ keyed by user.a() are set.
				boardActivity.setOnline(true);

				DatabaseReference ref = FirebaseDatabase.a()
						.a("du/"
								+ getUserId() + "/"
								+ BoardFragment.this.user.a() + "/o");

				DatabaseReference lref = FirebaseDatabase
						.a()
						.a("du/"
								+ getUserId() + "/"
								+ BoardFragment.this.user.a()
								+ "/l");

				ref.a((Object) ServerValue.a);
				ref.c().a();

				lref.c().a(ServerValue.a);

			}

			@Override
			public void onOffline() {
				Log.d("BoardFragment", "Board offline");

				boardActivity.setOnline(false);

			}
		});

		// The lookingforcounterparty/mem entry and its watch exist only while SessionManager has a
		// looking key. stopBoardSession checks the same key before it touches that entry.
		if (SessionManager.getInstance().getLookingKey()!=null){
			
			
			DatabaseReference ref = FirebaseDatabase.a()
					.a("lookingforcounterparty/mem/"
							+ SessionManager.getInstance().getLookingKey() + "/o");
			ref.a((Object) ServerValue.a);
			
			
			lookingForCpWatch = watchConnection(lookingForCpWatch, new Callbacks.SessionCallback() {
				
				@Override
				public void onOnline() {
					onWatchedOnline();
					
				}
				
				@Override
				public void onOffline() {
					Log.d("BoardFragment", "Board offline");
					
				}
			});
		}
		
		

		startCounterpartyOnlineCheck();

		this.startMessageListener();

		// Any session found by the counterparty search replaces the current board through
		// switchToBoard. onNone keeps the current board.
		startCounterPartyChecking(new Callbacks.CounterPartyCallback() {

			@Override
			public void onNone() {
			}

			@Override
			public void onFound(String sk) {
				switchToBoard(sk);
			}
		});

	}

	/**
	 * Stops the board watch with closed false, so a later startBoardSession can reattach the same
	 * listener for this board.
	 */
	private void stopBoardSession() {
		Log.d("BoardFragment", "BoardR stop boardactivity");
		stopBoardChecking(this.boardId, false);
		
		if (SessionManager.getInstance().getLookingKey()!=null){
			// clean up lookingfor
			FirebaseDatabase.a()
			.a("lookingforcounterparty/mem/"
					+ SessionManager.getInstance().getLookingKey() + "/o")
					.b();
		}
		
		// Each unwatchConnection result is stored back into its field.
		counterpartyOnlineWatch = unwatchConnection(counterpartyOnlineWatch);
		lookingForCpWatch = unwatchConnection(lookingForCpWatch);
		stopCounterpartyOnlineCheck();
		stopMessageListener();

		stopCounterPartyChecking();
	}

	/**
	 * Runs once from onSignedIn. It routes every existing message under c/<chat key> through
	 * showIncomingMessage, and does nothing when the chat key is null or empty.
	 */
	private void listenForOnceMessages() {
		// download all the once messages and doesnot listen on data changes

		Log.d("BoardFragment", "BoardR message once started");	

		if (SessionManager.getInstance().getChatKey() != null
				&& !SessionManager.getInstance().getChatKey().isEmpty()) {

			this.database.a("c").a(SessionManager.getInstance().getChatKey())
					.b(new ValueEventListener() {

						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							Log.d("BoardFragment",
									"BoardR message once dataSnapshot = "
											+ dataSnapshot.toString());

							if (dataSnapshot.b() > 0) {
								for (DataSnapshot postSnapshot : dataSnapshot
										.e()) {

									showIncomingMessage(postSnapshot);
								}

							}

						}

						@Override
						public void onCancelled(DatabaseError databaseError) {

						}
					});

		}
	}

	private void markInterstitialShown() {
		this.interstitialShown = true;
		this.canShowInterstitial = false;
	}

	/**
	 * Computer opponents get setCounterpartyComputer instead of a listener. For a human, the
	 * listener is attached only when none is attached yet and both the counterparty id and the
	 * profile fbid are non-empty, because both form the listened path.
	 */
	final void startCounterpartyOnlineCheck() {

		if (!RouteUtils.isComputer(SessionManager
				.getInstance().getCounterpartyId())) {

			if (this.cpOnlineListener == null
					&& SessionManager.getInstance().getProfile() != null
					&& SessionManager.getInstance().getProfile().getFbid() != null
					&& !SessionManager.getInstance().getProfile().getFbid().isEmpty()
					&& SessionManager.getInstance().getCounterpartyId() != null
					&& !SessionManager.getInstance().getCounterpartyId().isEmpty()) {

				Log.d("BoardFragment",
						"BoardR start CPonline checking");
				cpOnlineListener = new ValueEventListener() {

					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						Log.d("BoardFragment",
								"startCPOnlineChecking onDataChange = "
										+ dataSnapshot.toString());

						// A record with a non-null o marks the counterparty online. A missing
						// record or a null o marks them offline.
						LookingRecord record = dataSnapshot
								.getValue(LookingRecord.class);

						if (record != null
								&& record.getO() != null) {
							boardActivity.setCounterpartyOnline(true);
						} else {
							boardActivity.setCounterpartyOnline(false);
						}
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
					}
				};

				this.database
						.a("du")
						.a(SessionManager
								.getInstance().getCounterpartyId())
						.a(SessionManager
								.getInstance().getProfile()
								.getFbid())
						.a(cpOnlineListener);
			}

		} else {
			boardActivity.setCounterpartyComputer();
		}
	}

	/**
	 * Attaches to c/<chat key> only when no listener exists, so repeated calls from
	 * handleBoardSnapshot and the profile listeners are harmless. Only the a callback routes
	 * messages; the other callbacks ignore their events.
	 */
	final void startMessageListener() {

		if (messageListener == null
				&& SessionManager.getInstance().getChatKey() != null
				&& !SessionManager.getInstance().getChatKey().isEmpty()) {

			Log.d("BoardFragment",
					"BoardR startMessagesChecking for "
							+ SessionManager.getInstance().getChatKey());

			messageListener = new ChildEventListener() {

				@Override
				public void a(DataSnapshot dataSnapshot,
						String previousChildName) {

					Log.d("BoardFragment",
							"BoardR new message dataSnapshot = "
									+ dataSnapshot.toString());

					showIncomingMessage(dataSnapshot);
				}

				@Override
				public void onChildRemoved(DataSnapshot dataSnapshot) {

				}

				@Override
				public void onCancelled(DatabaseError databaseError) {

				}

				@Override
				public void b(DataSnapshot dataSnapshot, String previousChildName) {

				}

				@Override
				public void c(DataSnapshot dataSnapshot, String previousChildName) {

				}
			};

			if (messageListener != null) {
				this.database.a("c")
						.a(SessionManager.getInstance().getChatKey()).f().b(20)
						.a(messageListener);
			}
		}

	}

	/**
	 * Builds the detach path from the current SessionManager values, so it must run before the
	 * counterparty id or profile changes. If either is already null, the field is kept and nothing
	 * is detached.
	 */
	private void stopCounterpartyOnlineCheck() {
		if (cpOnlineListener != null
				&& SessionManager.getInstance().getCounterpartyId() != null
				&& SessionManager.getInstance().getProfile() != null
				&& SessionManager.getInstance().getProfile().getFbid() != null) {

			Log.d("BoardFragment", "BoardR stop cp online checking");

			this.database.a("du")
					.a(SessionManager.getInstance().getCounterpartyId())
					.a(SessionManager.getInstance().getProfile().getFbid())
					.c(cpOnlineListener);

			cpOnlineListener = null;

		}

	}

	/**
	 * The detach path uses the chat key current at call time. With a null key, the listener
	 * reference is kept and nothing is detached.
	 */
	private void stopMessageListener() {

		if (messageListener != null
				&& SessionManager.getInstance().getChatKey() != null) {
			Log.d("BoardFragment",
					"BoardR stop message checking for "
							+ SessionManager.getInstance().getChatKey());

			this.database.a("c")
					.a(SessionManager.getInstance().getChatKey())
					.b(messageListener);

			messageListener = null;

		}

	}

	/**
	 * The dialog is stored in the dialog field so switchToBoard and x can dismiss it, and it is
	 * shown only while the activity is not finishing.
	 */
	private void showPartnerGoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this.boardActivity);

		builder.a(true)
				.b(d(R.string.youpartnergone));
		builder.a(d(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}

				});

		this.dialog = builder.b();
		if (!boardActivity.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Builds the update with status 2. The first user gets a payload with r 2 and the second a
	 * payload with r 3, both with an empty u, and firstWon and secondLost are set. The -1 status
	 * set first is overwritten below.
	 */
	private BaseFragment.UpdateData buildMoveData(String boardid, String myuserid,
			String opponentid, Board proposed_board,
			List<Position> proposed_route) {

		BaseFragment.UpdateData data = new BaseFragment.UpdateData();

		data.status = -1;

		JsonPayload ownpayload = new JsonPayload();
		ownpayload.setU("");
		ownpayload.setR(2);

		JsonPayload opponentpayload = new JsonPayload();
		opponentpayload.setU("");
		opponentpayload.setR(3);

		data.board = proposed_board;
		data.sessionKey = boardid;
		data.moves = proposed_route;
		data.firstUserId = myuserid;
		data.secondUserId = opponentid;
		data.firstPayload = ownpayload.toJson();
		data.secondPayload = opponentpayload.toJson();

		data.firstWon = true;
		data.secondLost = true;
		data.status = 2;

		return data;
	}

	/**
	 * Passes dataSnapshot.d() and the snapshot read as RemoteMessage to the activity's
	 * routeChatMessage. The live chat listener and the one-off read both use it.
	 */
	private void showIncomingMessage(DataSnapshot dataSnapshot) {

		RemoteMessage message = dataSnapshot
				.getValue(RemoteMessage.class);

		boardActivity.routeChatMessage(dataSnapshot.d(),
				message);

	}

	/**
	 * Both comparisons always run, because &= does not short-circuit. The result is true only when
	 * the cells and the routes both match.
	 */
	private boolean hasSameState(Match match) {

		boolean result = hasSameBoardCells(match);

		result &= hasSameRoutes(match);

		return result;
	}

	/**
	 * Null matches only null. Otherwise the sizes must agree and every position must be equal,
	 * where a null cell equals only null. Example: stored [1, 2] against [1, 3] fails at index 1,
	 * and stored null against an empty list fails.
	 */
	private boolean hasSameBoardCells(Match match) {

		List<Integer> mlist = match.getB();
		if (mlist != null) {

			if (lastBoardCells == null
					|| lastBoardCells.size() != match.getB().size()) {
				return false;
			}

			for (int i = 0; i < lastBoardCells.size(); i++) {
				Integer storedCell = lastBoardCells.get(i);

				Integer matchCell = match.getB().get(i);

				if (storedCell != null ? !storedCell.equals(matchCell) : matchCell != null) {
					return false;
				}
			}

		} else {

			if (lastBoardCells != null) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Switches the screen to another board key. The old board's watch is closed for good before
	 * prepareBoardSwitch is asked.
	 */
	private void switchToBoard(final String newboardid) {
		if (dialog != null) {
			dialog.dismiss();
		}

		if (newboardid != null && !newboardid.isEmpty()) {
			stopBoardChecking(boardId, true);
			prepareBoardSwitch(new Callbacks.ActionCallback() {

				@Override
				public void onCancel() {

				}

				@Override
				public void onContinue() {

					// A fresh MoveHelper, set up the same way as in d, replaces the adapter, so no
					// selection or routes carry over from the old board.
					MoveHelper moveh = new MoveHelper(
							boardView);
					moveh.setMessageListener(new MessageListener() {

						@Override
						public void showMessage(CharSequence s) {
							((BoardActivity) l())
									.showStatus(s);
						}
					});

					boardView.setBoardAdapter(moveh);

					boardView.setOnValidMoveListener(
							new CheckView.OnValidMoveListener() {

								@Override
								public void onValidMove(
										Board board,
										List<Position> moves) {

									submitMove(board,
											moves);
								}

							});

					// Resetting the remembered timestamps, status and cells means the first snapshot
					// of the new board is not treated as unchanged. A moveTimeLimit of 0 disables the
					// grace window in updateTimeLimit.
					lastPartnerTimestamp = 0;
					lastOpponentTimestamp = 0;
					lastStatus = -1;
					lastBoardCells = null;

					boardId = newboardid;
					moveTimeLimit = 0;
					// Clearing the cached profile sends the new board's first snapshot through
					// PartnerLoadTask, which loads the new partner.
					SessionManager.getInstance().setGameKey(null);
					SessionManager.getInstance().setProfile(null);

					startBoardChecking(boardId);

				}
			});
		}
	}

	/**
	 * Applies the same rule as hasSameBoardCells to the packed route strings.
	 */
	private boolean hasSameRoutes(Match match) {
		List<String> mlist = match.getL();
		if (mlist != null) {
			if (lastRoutes == null
					|| lastRoutes.size() != match.getL().size()) {
				return false;
			}

			for (int i = 0; i < lastRoutes.size(); i++) {
				String storedRoute = lastRoutes.get(i);

				String matchRoute = match.getL().get(i);

				if (storedRoute != null ? !storedRoute.equals(matchRoute) : matchRoute != null) {
					return false;
				}
			}

		} else {

			if (lastRoutes != null) {
				return false;
			}

		}
		return true;
	}

	/**
	 * The own player is whichever of p and o has the own id, with p checked first. Its last move
	 * time must exceed the time-limit start plus the configured hours. For example, with start 0
	 * and 2 hours, only a time above 7,200,000 ms continues.
	 */
	private void updateTimeLimit(Match match) {
		if (SessionManager.getInstance().isTimeLimitEnabled()) {
			if (match != null) {
				if (match.getP() != null
						&& this.getUserId()
								.equals(match.getP().getI())) {

					Long lastTime = match
							.getP().getD();

					if (lastTime > (SessionManager
							.getInstance().getTimeLimitStart() + DateUtils.HOUR_IN_MILLIS
							* SessionManager
									.getInstance().getTimeLimitHours())) {
						Long expireTime = match
								.getP().getA();

						// The pending flag is cleared below only after moveTimeLimit has been set.
						// Every early return leaves it true.
						SessionManager
								.getInstance().setTimeCheckPending(true);

						// moveTimeLimit is in seconds, so it is scaled by 1000 to compare with
						// millisecond times. For example, with expireTime 1,000,000 and
						// moveTimeLimit 180, this returns while the last move time is at most
						// 1,180,000. A moveTimeLimit of 0, as set on a board switch, skips this
						// check.
						if (expireTime != null
								&& lastTime != null
								&& moveTimeLimit > 0) {
							if (expireTime != null
									&& lastTime != null
									&& (expireTime
											+ moveTimeLimit
											* DateUtils.SECOND_IN_MILLIS >= lastTime)) {
								return;
							}
						}

						if (!SessionManager
								.getInstance().isTimeLimitActive()) {
							return;
						}

						// Uses the configured limit in seconds and falls back to 180 seconds when
						// that value is 0 or less.
						moveTimeLimit = (SessionManager
								.getInstance() != null && SessionManager
								.getInstance().getMoveTimeLimit() > 0)
								? SessionManager
										.getInstance()
										.getMoveTimeLimit()
								: 180L;
						SessionManager
								.getInstance().setTimeCheckPending(
										false);
					}

				} else if (match.getO() != null
						&& this.getUserId()
								.equals(match.getO().getI())) {

					Long lastTime = match
							.getO().getD();

					if (lastTime > (SessionManager
							.getInstance().getTimeLimitStart()
							+ SessionManager
									.getInstance().getTimeLimitHours() * DateUtils.HOUR_IN_MILLIS)) {
						Long expireTime = match
								.getO().getA();

						SessionManager
								.getInstance().setTimeCheckPending(true);
						if (expireTime != null
								&& lastTime != null
								&& moveTimeLimit > 0) {
							if (expireTime != null
									&& lastTime != null
									&& (expireTime
											+ moveTimeLimit
											* DateUtils.SECOND_IN_MILLIS >= lastTime)) {
								return;
							}
						}

						if (!SessionManager
								.getInstance().isTimeLimitActive()) {
							return;
						}

						moveTimeLimit = (SessionManager
								.getInstance() != null
								&& SessionManager
										.getInstance()
										.getMoveTimeLimit() > 0)
										? SessionManager
												.getInstance()
												.getMoveTimeLimit()
												: 180L;
						SessionManager
								.getInstance().setTimeCheckPending(
										false);
					}

				}
			}
		}
	}

	/**
	 * Creates the key's listener on first use and attaches it only when it is neither closed nor
	 * running. A key closed by stopBoardChecking with true stays blocked until d makes a new map.
	 */
	private void startBoardChecking(final String boardKey) {
		
		// When user is null it is reassigned from auth.a(). If it stays null, nothing is attached.
		if (user == null){
			user = auth.a();
		}
		
		if (user != null && boardKey != null && !boardKey.isEmpty()) {

			SessionWatchListener watch = boardListeners
					.get(boardKey);
			if (watch == null) {
				watch = new BoardWatchListener(false);
				boardListeners.put(boardKey,
						watch);
			}

			if (!watch.closed && !watch.running) {

				Log.d("BoardFragment",
						"BoardR start board checking for "
								+ boardKey);

				this.database.a("sessions")
						.a(boardKey).a(true);

				this.database.a("sessions")
						.a(boardKey).e("d")
						.b(10).a(watch);
				watch.running = true;

			}

		}

	}

	/**
	 * One-off read of sessions/<key> that feeds the same handleBoardSnapshot path as the live
	 * watch, so it updates the same remembered state and SessionManager match.
	 */
	private void loadBoardOnce(final String boardKey) {
		
		if (user == null){
			user = auth.a();
		}
		
		if (user != null && boardKey != null && !boardKey.isEmpty()) {

			database.a("sessions")
					.a(boardKey).b(new ValueEventListener() {

						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							Log.d("BoardFragment",
									"BoardRetreived once = "
											+ dataSnapshot.toString());

							if (dataSnapshot != null) {

								handleBoardSnapshot(dataSnapshot);

							}
						}

						@Override
						public void onCancelled(DatabaseError databaseError) {
							Log.d("BoardFragment",
									"BoardRetreived onCancelled once  = "
											+ databaseError.b());
						}
					});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_board, container, false);
	}

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The host is cast to BoardActivity, so this fragment works only inside that activity
		// type.
		this.boardActivity = (BoardActivity) l();
	}

	/**
	 * Hands the query result on lookingforcounterparty/mem to CounterpartySearchListener.
	 * task.load runs only after every found entry has been updated successfully and
	 * counterparties/<own id> has been read.
	 */
	public void searchCounterparties(ProfileLoadTask task) {
		
		if (user == null){
			user = auth.a();
		}
		
		if (user != null) {

			this.database.a("lookingforcounterparty").a("mem")
					.e("s")
					.d(getUserId()).b(new CounterpartySearchListener(this, task));
		}

	}

	public void focusBoard() {
		if (this.boardView != null) {
			this.boardView.requestFocus();
		}
	}

	/**
	 * The online listener is stopped first, while the counterparty id and profile are still set,
	 * because its detach path is built from them.
	 */
	public void leaveBoard() {
		stopCounterpartyOnlineCheck();
		
		saveSessionKey("", new Callbacks.CompletionCallback() {
			
			@Override
			public void onComplete() {
				// These values are cleared only after saveSessionKey reports completion.
				// SelectCounterParty is then started and the activity finished, but only when l()
				// is non-null and q() is true.
				SessionManager.getInstance().setCounterpartyId("");
				SessionManager.getInstance().setProfile(null);
				SessionManager.getInstance().setChatKey(
						null);
				SessionManager.getInstance().setMatch(null);
				// the next game's chat opens the panel from its first message
				SessionManager.getInstance().setMessageCount(0);
				
				if (l() != null && q()) {
					a(new Intent(boardActivity,
							SelectCounterParty.class));

					boardActivity.finish();
				}
				
			}
		});

		
		
	}

	/**
	 * canShowInterstitial stays false while the dialog is open. Confirm keeps it false and sets
	 * interstitialShown, and cancel sets it back to true.
	 */
	public void showRewardDialog() {
		this.canShowInterstitial = false;

		showMessageDialog(d(R.string.rewardline1)
				+ " "
				+ SessionManager.getInstance().getRewardAmount()
				+ " "
				+ d(R.string.rewardline2),
				true, new RewardDialogCallback() {

					@Override
					public void onConfirm() {
						markInterstitialShown();

					}

					@Override
					public void onCancel() {
						canShowInterstitial = true;
					}
				});

	}

	@Override
	public void onSignedIn() {
		// Reads the board and the chat history once. The live listeners are started separately by
		// w.
		loadBoardOnce(this.boardId);
		listenForOnceMessages();

	}

	@Override
	public void w() {
		super.w();

		// Each w starts the session listeners and x stops them, so the two must stay paired or
		// listeners remain attached.
		startBoardSession();

	}

	@Override
	public void x() {
		super.x();

		stopBoardSession();

		if (dialog != null) {
			dialog.dismiss();
		}

	}

	@Override
	public void y() {
		super.y();
	}

	/**
	 * Does nothing unless both players exist. The cells are unpacked into one Board, which is set
	 * as both the current and the original board. Packed routes become a single candidate route,
	 * then the turn, status text, move times and session dialog are set, and validateMoveRoute
	 * decides whether a move request is sent.
	 */
	public void updateBoardView(String userid, Match match) {
		if (match != null) {

			if (match.getP() != null && match.getO() != null) {
				MoveHelper moveHelper = boardView
						.getBoardAdapter();
				Board pboard = new Board();

				pboard.unpack(match.getB());

				moveHelper.setBoard(pboard);
				moveHelper.setOriginalBoard(pboard);

				List<Position> moves = new ArrayList<>();

				// With routes present, the single candidate at index 0 is selected. With none, the
				// selection and routes are cleared.
				if (match.getL() != null) {
					for (String packedPosition : match.getL()) {
						Position pos = new Position();
						pos.unpack(packedPosition);
						moves.add(pos);
					}

					moveHelper.setSelectedMove(0);

					Route route = new Route();
					route.setRouteToTarget(moves);

					List<Route> candidates = new ArrayList<>();
					candidates.add(route);

					moveHelper.setCandidates(candidates);

				} else {
					moveHelper.setSelectedMove(-1);

					moveHelper.setCandidates(null);
					moveHelper.setEnforcedRoutes(null);

				}

				Player own = match.getP();

				if (own.getI() != null && match.getC() != null
						&& !own.getI().equals(match.getC())) {
					Player opponent = match.getO();

				}

				moveHelper.setWhiteToMove(SessionManager.getInstance().isWhite());
				moveHelper.setSelectable(false);
				

				CharSequence statusText = "";

				// With status 2 nobody may move, and the text is the session message of whichever
				// player has the own id.
				if (match.getS() == 2) {
					moveHelper.setMyTurn(false);
					if (match.getP().getI().equals(userid)) {
						statusText = JsonPayload
								.getSessionMessage(activity,
										match.getP().getM());
					} else if (match.getO().getI().equals(userid)) {
						statusText = JsonPayload
								.getSessionMessage(activity,
										match.getO().getM());
					}

				} else {

					// For any other status the turn follows match.getC(). A computer id shows the
					// thinking text and marks a pending hint, the own id enables moving, and any
					// other id waits on the counterparty.
					if (RouteUtils.isComputer(match.getC())) {
						statusText = d(R.string.computerthinking);
						moveHelper.setMyTurn(false);
						moveHelper.setPendingHint(true);
					} else if (match.getC().equals(userid)) {
						statusText = d(R.string.yourturn);
						moveHelper.setMyTurn(true);
					} else {
						statusText = d(R.string.waitingoncp);
						moveHelper.setMyTurn(false);
					}

				}

				boardActivity.showStatus(statusText);

				// The own move time is always passed first: p's when the own id is p's, otherwise
				// o's.
				if (match.getP().getI().equals(userid)) {
					boardActivity.showMoveTimes(d(R.string.movedon)
							+ " "
							+ RouteUtils.formatTime(boardActivity,
									match.getP().getD()),
							d(R.string.movedon)
									+ " "
									+ RouteUtils.formatTime(boardActivity,
											match.getO().getD()));
				} else if (match.getO().getI().equals(userid)) {
					boardActivity.showMoveTimes(d(R.string.movedon)
							+ " "
							+ RouteUtils.formatTime(boardActivity,
									match.getO().getD()),
							d(R.string.movedon)
									+ " "
									+ RouteUtils.formatTime(boardActivity,
											match.getP().getD()));
				}

				this.boardView.invalidate();

				// For a nonzero status, the own player's session message is shown in a dialog
				// once. lastMessage blocks the same text on later snapshots, and status 0 resets
				// it so the next message shows again.
				if (match.getS() != 0) {

					if (match.getP().getI().equals(userid)) {

						statusText = JsonPayload
								.getSessionMessage(activity,
										match.getP().getM());
					} else if (match.getO().getI().equals(userid)) {
						statusText = JsonPayload
								.getSessionMessage(activity,
										match.getO().getM());
					}

					if (statusText != null && statusText.length() > 0
							&& !statusText.equals(SessionManager.getInstance().getLastMessage())) {

						SessionManager.getInstance().setLastMessage(
								statusText);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								boardActivity);
						builder.a(true).b(
								statusText);
						this.dialog = builder.b();
						if (!boardActivity.isFinishing()) {
							dialog.show();
						}

					}
				} else {
					SessionManager.getInstance().setLastMessage("");
				}

				// When validateMoveRoute returns false, the status is not 2 and highlighting is
				// on, a move request is sent with the unpacked route moves. Only a result with
				// status 2 is written through updateSession.
				if (!validateMoveRoute(moveHelper, pboard)) {
					if (match.getS() != 2) {
						if (this.boardView.getBoardAdapter().isHighlightEnabled()) {
							sendMoveRequest(boardId,
									userid,
									SessionManager.getInstance()
											.getCounterpartyId(),
									pboard,
									moves, new BaseFragment.ResultCallback() {

										@Override
										public void onResult(
												BaseFragment.UpdateData data) {

											if (data.status == 2) {

												updateSession(data);

											}

										}
									});
						}
					}
				}
			}
		}
	}

	/**
	 * Posts the text as a chat message under the current chat key. A failure is shown as an
	 * error.
	 */
	@Override
	public void sendChatMessage(String text) {
		if (user == null){
			user = auth.a();
		}
		
		if (user != null) {
			ChatMessage message = new ChatMessage();
			message.setI(getUserId());
			message.setM(text);
			message.setT(ServerValue.a);

			// The message goes under c/ with the chat key read at send time, so it follows
			// whatever key handleBoardSnapshot last set.
			this.database
					.a("c")
					.a(SessionManager.getInstance().getChatKey())
					.a()
					.a(message).a(
					new c_2<Void>() {

						@Override
						public void a(g<Void> task) {
							if (task.b()) {
								Log.d("BoardFragment",
										"sendIMessage "
												+ user.a()
												+ " done");
							} else {
								showError(task.e());
							}
						}
					});

		}

	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		// Resets the remaining per-screen state: the looking watch handle, the adapter and move
		// listener that switchToBoard repeats, the snapshot memory, and a new listener map.
		this.lookingForCpWatch = null;
		

		this.boardView = (CheckView) l()
				.findViewById(R.id.checkview);

		MoveHelper moveh = new MoveHelper(this.boardView);
		moveh.setMessageListener(new MessageListener() {

			@Override
			public void showMessage(CharSequence s) {
				((BoardActivity) l())
						.showStatus(s);
			}
		});

		this.boardView.setBoardAdapter(moveh);

		this.boardView
				.setOnValidMoveListener(
						new CheckView.OnValidMoveListener() {

							@Override
							public void onValidMove(
									Board board,
									List<Position> moves) {

								submitMove(board,
										moves);
							}

						});

		lastPartnerTimestamp = 0;
		lastOpponentTimestamp = 0;
		lastStatus = -1;
		messageListener = null;

		boardListeners = new HashMap<>();

		// The board key comes from the host activity. onSignedIn and startBoardSession both rely
		// on it being set here first.
		this.boardId = ((BoardActivity) l())
				.getGameKey();

		// Stays true until updateTimeLimit sets moveTimeLimit and clears it.
		SessionManager.getInstance().setTimeCheckPending(true);

		canShowInterstitial = true;
		enableInterstitial();

		
	}
	
	/**
	 * When the watched connection comes online, calls onWatchedOnline on the fragment reached
	 * through the callback chain. Going offline does nothing.
	 */
	class PartnerOnlineRetryListener implements Callbacks.SessionCallback {

		final PartnerOnlineCallback onlineCallback;
		
		
		PartnerOnlineRetryListener(PartnerOnlineCallback onlineCallback){
			
			this.onlineCallback = onlineCallback;
		}

		@Override
		public void onOnline() {
			this.onlineCallback.profileListener.loadTask.boardFragment.onWatchedOnline();	
		}

		@Override
		public void onOffline() {
			
		}
		
	}
	
	/**
	 * On a match, starts a watch for lookingForCpWatch with a PartnerOnlineRetryListener. The
	 * current handle is passed in and the returned handle is stored back in the field.
	 */
	class PartnerOnlineCallback implements Callbacks.MatchCallback {


		final PartnerProfileListener profileListener;
		
		PartnerOnlineCallback(PartnerProfileListener profileListener){
			super();
			
			this.profileListener = profileListener;
		}

		@Override
		public void onMatch() {
			profileListener.loadTask.boardFragment.lookingForCpWatch = profileListener.loadTask.boardFragment.watchConnection(profileListener.loadTask.boardFragment.lookingForCpWatch, new PartnerOnlineRetryListener(this));
			
		}
		
		
	}
	
	/**
	 * Last step for a human partner. It stores the read account as the counterparty profile, then
	 * runs the same steps as the computer branch, minus startMatching, with the match captured by
	 * PartnerLoadTask.
	 */
	class PartnerAccountLoadListener implements ValueEventListener {

		final PartnerProfileListener profileListener;

		PartnerAccountLoadListener(PartnerProfileListener profileListener) {

			this.profileListener = profileListener;
		}

		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			Log.d("BoardFragment",
					"BoardR pwwgetProfile for cpparty key = "
							+ dataSnapshot.d()
							+ " childrens count = "
							+ dataSnapshot.b());

			UserProfile profile = dataSnapshot
					.getValue(UserProfile.class);
			SessionManager.getInstance().setProfile(profile);
			profileListener.loadTask.boardFragment.boardActivity.updateMatch(profileListener.loadTask.boardFragment.getUserId(),
					profileListener.loadTask.match);
			profileListener.loadTask.boardFragment.startCounterpartyOnlineCheck();

			profileListener.loadTask.boardFragment.startMessageListener();
			profileListener.loadTask.boardFragment.updateBoardView(profileListener.loadTask.boardFragment.getUserId(),
					profileListener.loadTask.match);
		}

		@Override
		public void onCancelled(DatabaseError databaseError) {

		
			Log.d("BoardFragment",
					"loadDataFromDatabase cancelled = "
							+ databaseError.b());

		}

	}

	/**
	 * Stores the read account as the user profile and then branches on partnerId. A computer id
	 * gets a built-in profile and the board is drawn at once, with startMatching added. A human id
	 * leads to a read of accounts/<partnerId>, which PartnerAccountLoadListener handles.
	 */
	class PartnerProfileListener implements ValueEventListener {

		final PartnerLoadTask loadTask;
		final String partnerId;

		PartnerProfileListener(PartnerLoadTask loadTask, String partnerId) {

			this.loadTask = loadTask;
			this.partnerId = partnerId;

		}

		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			Log.d("BoardFragment",
					"BoardR getProfile for party key = " + dataSnapshot.d()
							+ " childrens count = "
							+ dataSnapshot.b());

			UserProfile profile = dataSnapshot
					.getValue(UserProfile.class);

			SessionManager.getInstance().setUserProfile(profile);

			

			if (RouteUtils.isComputer(partnerId)) {
				SessionManager.getInstance().setProfile(new UserProfile(true, loadTask.boardFragment.k()));

				loadTask.boardFragment.boardActivity.updateMatch(loadTask.boardFragment.getUserId(),
						loadTask.match);
				loadTask.boardFragment.startCounterpartyOnlineCheck();

				loadTask.boardFragment.startMessageListener();
				loadTask.boardFragment.startMatching(new PartnerOnlineCallback(this));
				loadTask.boardFragment.updateBoardView(loadTask.boardFragment.getUserId(),
						loadTask.match);
			} else {

				// from dashboard load from member section

				loadTask.boardFragment.database
						.a("accounts").a(partnerId)
						.b(new PartnerAccountLoadListener(this));
			}

		}

		@Override
		public void onCancelled(DatabaseError databaseError) {

			Log.d("BoardFragment",
					"loadDataFromDatabase cancelled = "
							+ databaseError.b());

		}

	}

	/**
	 * The match captured here is the one drawn when the chain finishes, even if newer snapshots
	 * arrive meanwhile.
	 */
	class PartnerLoadTask extends ProfileLoadTask {

		final BoardFragment boardFragment;
		final Match match;

		PartnerLoadTask(BoardFragment boardFragment, Match match) {

			this.boardFragment = boardFragment;
			this.match = match;

		}

		@Override
		public void load() {
			String partnerId = null;
			// The partner id is the e value of the player who does not have the own id: o's when p
			// is own, otherwise p's. The account read next is keyed by user.a().
			if (match.getP().getI()
					.equals(boardFragment.getUserId())) {
				partnerId = match.getO().getE();
			} else {
				partnerId = match.getP().getE();

			}

			boardFragment.database.a("accounts")
					.a(boardFragment.user.a())
					.b(new PartnerProfileListener(this, partnerId));

		}
	}

	/**
	 * Final step of the search chain. After counterparties/<own id> is read, the load task runs.
	 */
	class CounterpartiesLoadListener implements ValueEventListener {

		final CounterpartySearchListener searchListener;

		CounterpartiesLoadListener(CounterpartySearchListener searchListener) {

			this.searchListener = searchListener;

		}

		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			Log.d("BoardFragment",
					"COUNTERPARTIES key = " + dataSnapshot.d()
							+ " childrens count = " + dataSnapshot.b());
			
			dataSnapshot.c().b();
			searchListener.callback.load();
		}

		@Override
		public void onCancelled(DatabaseError databaseError) {

			Log.d("BoardFragment",
					"loadDataFromDatabase cancelled = "
							+ databaseError.b());

		}
	}

	/**
	 * Runs after one entry update. On success it chains SessionChildRemovalCallback onto
	 * snapshot.c().b(). On failure it shows the error, and the chain stops, so the load task never
	 * runs.
	 */
	class SessionUpdateCallback implements c_2<Void> {

		final CounterpartySearchListener searchListener;
		final DataSnapshot snapshot;
		final Stack remaining;
		
		SessionUpdateCallback(CounterpartySearchListener searchListener, DataSnapshot snapshot, Stack remaining){
			
			this.searchListener = searchListener;
			this.snapshot = snapshot;
			this.remaining = remaining;
			
		}

		@Override
		public void a(g<Void> task) {
			if (task.b()) {
				Log.d("BoardFragment",
						"Registered session updateandremovechilds "
								+ searchListener.boardFragment.user
										.a());

				snapshot.c()
						.b()
						.a(new SessionChildRemovalCallback(this));

			} else {
				searchListener.boardFragment.showError(
						task.e());
			}
		}
		
	}
	
	/**
	 * Resumes loadCounterpartyStack with the remaining entries without checking subTask.
	 */
	class SessionChildRemovalCallback implements c_2<Void> {

		final SessionUpdateCallback updateCallback;
		
		SessionChildRemovalCallback(SessionUpdateCallback callback){
			
			this.updateCallback = callback;
		}

		@Override
		public void a(g<Void> subTask) {

			this.updateCallback.searchListener.loadCounterpartyStack(this.updateCallback.remaining);

		}
	}
	
	
	/**
	 * Works through the search result one entry at a time. Each popped entry is written back with
	 * its s value and ServerValue.a as t, and the next entry is popped only after both callbacks
	 * for the current one have run.
	 */
	class CounterpartySearchListener implements ValueEventListener {

		final BoardFragment boardFragment;
		final ProfileLoadTask callback;

		CounterpartySearchListener(BoardFragment boardFragment, ProfileLoadTask callback) {
			this.boardFragment = boardFragment;
			this.callback = callback;
		}


		/**
		 * Because a Stack is used, entries are handled last first, the reverse of the snapshot's
		 * iteration order. An empty or null stack goes straight to the counterparties read.
		 */
		void loadCounterpartyStack(final Stack<DataSnapshot> postsData) {
			
			if (postsData != null && postsData.size() > 0) {
				// Get the first snapshot and remove it from the list
				
				
				DataSnapshot snapshot = postsData.pop();

				LookingRecord csetting = snapshot.getValue(LookingRecord.class);
				LookingUpdate supdate = new LookingUpdate();
				supdate.setS(csetting.getS());
				supdate.setT(ServerValue.a);

				boardFragment.database
						.a("lookingforcounterparty")
						.a("mem")
						.a(snapshot.d())
						.a(supdate).a(new SessionUpdateCallback(this, snapshot, postsData));

			} else {
				// process load task
				boardFragment.database
						.a("counterparties")
						.a(boardFragment.getUserId()).b(
								new CounterpartiesLoadListener(this));

			}

		}


		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			Log.d("BoardFragment",
					"LOOKINGFORCP = " + dataSnapshot.d()
							+ " childrens count = "
							+ dataSnapshot.b());

			Iterable<DataSnapshot> posts = dataSnapshot.e();

			// Extract snapshots from the iterable and add them to a list
			Stack<DataSnapshot> postsData = new Stack<>();

			for (DataSnapshot childSnapshot : posts) {

				postsData.push(childSnapshot);
			}

			loadCounterpartyStack(postsData);

		}

		@Override
		public void onCancelled(DatabaseError databaseError) {
			Log.d("BoardFragment",
					"loadDataFromDatabase cancelled = "
							+ databaseError.b());

		}

	}

	/**
	 * Step run once the counterparty search chain finishes. PartnerLoadTask is the implementation
	 * used in this class.
	 */
	abstract class ProfileLoadTask {
		public abstract void load();
	}

	/**
	 * Does nothing while the current match has status 1. If the board id, account, profile or
	 * counterparty id is missing, it falls back to leaveBoard.
	 */
	public void requestNewBoard(boolean white) {

		if (SessionManager.getInstance().getMatch() != null && SessionManager.getInstance().getMatch().getS() == 1) {
			return;
		}
		if (this.boardId == null || this.boardId.isEmpty()
				|| SessionManager.getInstance().getUserProfile() == null
				|| SessionManager.getInstance().getProfile() == null
				|| SessionManager.getInstance().getCounterpartyId() == null) {
		
			leaveBoard();
		} else {

			// boardKey is captured so the later comparison uses the key as it was when the request
			// was made, even if boardId changes before checkSession answers.
			final String boardKey = new String(this.boardId);
			final String seconduserkey = SessionManager.getInstance().getCounterpartyId();
			final String key = SessionManager.getInstance().getProfile().getFbid();

			if (seconduserkey == null || key == null) {
				leaveBoard();
			} else {

				// A computer opponent skips the session check and goes straight to
				// requestBoardDeletion with no next key.
				if (RouteUtils.isComputer(seconduserkey)) {
					requestBoardDeletion(seconduserkey, key, white, boardKey, null);
				} else {
					checkSession(seconduserkey, key, new Callbacks.CounterPartyCallback() {

						@Override
						public void onNone() {
							showPartnerGoneDialog();

						}

						@Override
						public void onFound(String sk) {

							// The request goes ahead only if the counterparty's current session is
							// this board. A different session, or none at all, shows the
							// partner-gone dialog.
							if (sk.equals(boardKey)) {
								requestBoardDeletion(seconduserkey, key, white, boardKey, null);
							} else {
								showPartnerGoneDialog();
							}

						}
					});
				}

			}
		}
	}
}
