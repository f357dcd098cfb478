/*
 * Keeps the user's point total, cached in a lazily created singleton and recomputed from the local
 * points audit table. Adding events resolves each event type to its PointsEvent row and writes one
 * PointsAudit row per event, with a signed token and generated identifiers. It then recomputes the
 * total through update(). After the audit table flushes, it sends the user id and the new total to
 * the server as a signed token. update() also grants the new-user event when the total is zero and
 * that event is not yet recorded, which re-enters the add path.
 */
package com.EvmeVan.points;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsSystem {
	/**
	 * Created on the first getInstance call, with no locking.
	 */
	private static PointsSystem pointsSystem;
	/** Holds the current total points. Calculated from database */
	private Integer userPoints;

	private PointsSystem() {

	}

	public static PointsSystem getInstance() {
		if (pointsSystem == null) {
			pointsSystem = new PointsSystem();
		}

		return pointsSystem;
	}

	public int getTotalPoints() {
		// Null until update() or restoreFromBundle has run, and reported as 0 in that state.
		return userPoints == null ? 0 : userPoints;
	}

	/**
	 * Adds single points event
	 *
	 * @param eventType Type of points event from {@link com.EvmeVan.db.content.PointsEvent.PointsEvents}
	 * @param eventUuid Unique identifier by which you can match points event history.
	 *                  If passed null/empty value then new random one will be generated and inserted to audit.
	 */
	public void addPointsEvent(PointsEvent.PointsEvents eventType, String eventUuid) {
		addPointsEvents(new PointsEvent.PointsEvents[] {eventType}, new String[] {eventUuid});
	}

	/**
	 * Looks up each type by its ordinal in the event column and takes the first match, so a row
	 * must exist for every type passed. Index i is also used in the uuid array, so that array
	 * needs at least as many entries when it is given.
	 */
	public void addPointsEvents(PointsEvent.PointsEvents[] eventsTypes, String[] eventsUuidArray) {
		PointsEvent[] pointsEventArray = new PointsEvent[eventsTypes.length];

		for (int i = 0; i < eventsTypes.length; i++) {
			PointsEvent pointsEvent = PointsEvent.table.getBy(
				PointsEvent.table.getFields().event,
				eventsTypes[i].ordinal()).get(0);

			pointsEventArray[i] = pointsEvent;
		}

		addPointsEvents(pointsEventArray, eventsUuidArray);
	}

	public void addPointsEvents(PointsEvent[] pointsEventArray, String[] eventsUuidArray) {

		// One encoded key signs both the per-audit tokens and the total that is sent after the
		// flush.
		final String signingKey = Base64.encodeToString("YOUR_JWT_SIGNING_KEY".getBytes(), Base64.DEFAULT);

		final ArrayList<PointsAudit> pointsAudits = new ArrayList<>();

		for (int i = 0; i < pointsEventArray.length; i++) {
			PointsAudit pointsAudit = new PointsAudit(pointsEventArray[i]);

			// A 200-bit random number in base 32 becomes the transaction_uuid inside the token
			// payload. It is separate from the transaction_uuid column set below.
			String payload = "{ \"transaction_uuid\": \"" + new BigInteger(200, new SecureRandom()).toString(32) + "\" }";
			String token = Jwts.builder().setPayload(payload).signWith(SignatureAlgorithm.HS256, signingKey).compact();
			pointsAudit.token.set(token);
			// A random UUID's 32 hex digits with the dashes removed, cut to the first 30.
			pointsAudit.transaction_uuid.set(UUID.randomUUID().toString().replace("-", "").substring(0, 30));

			// With no caller-given uuid, or with a null or empty one, the event_uuid falls back to
			// this row's own transaction uuid.
			if (eventsUuidArray != null && eventsUuidArray[i] != null && !eventsUuidArray[i].isEmpty()) {
				pointsAudit.event_uuid.set(eventsUuidArray[i]);
			} else {
				pointsAudit.event_uuid.set(pointsAudit.transaction_uuid.getValue());
			}

			pointsAudit.device_uuid.set(LtgApp.ANDROID_UID);
			pointsAudits.add(pointsAudit);
		}

		// The rows are added before update(), so the total read by getTotalPoints in the flush
		// callback already includes them.
		PointsAudit.table.addAll(pointsAudits);

		update();

		PointsAudit.table.flush(new Runnable() {
			@Override
			public void run() {
				// Takes the last path segment of the user's resource_uri as the id; for example
				// "/api/user/42" gives 42. The id goes into the JSON payload unquoted.
				String[] userUriArray = User.singleton.get().resource_uri.getValue().split("/");
				String userId = userUriArray[userUriArray.length-1];

				String payload = "{ \"user\": " + userId + ", \"points\": " + getTotalPoints() + " }";
				String token = Jwts.builder().setPayload(payload).signWith(SignatureAlgorithm.HS256, signingKey).compact();

				JSONObject objectToSend = new JSONObject();
				try {
					objectToSend.put("token", token);

					final ServerRequest serverRequest = new ServerRequest.Builder(
						"user/update-points",
						ServerRequest.RequestName.ADD_ELEMENT)
						.setObjectToUpload(objectToSend)
						.build();

					// A failed request is only logged. The local audit rows stay and the total is
					// not changed.
					serverRequest.execute(new Runnable() {
						@Override
						public void run() {
							if (!serverRequest.isExecutionSuccess()) {
								Log.d("LTG", "update points request failed: " + serverRequest.getResponseMessage());
							}
						}
					});
				} catch (JSONException e) {
					Log.d("LTG", "can't create update points request: " + e.getMessage());
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Recalculates the user's total points from the points audit in the database.
	 * If the total is zero and the new user award was never given, it is added.
	 */
	public void update() {

		// The LEFT JOIN keeps audit rows that have no matching event, but their points are NULL
		// and SUM ignores them. With no rows at all, SUM returns NULL, which getInt reads as 0.
		String query = "SELECT SUM(pointsevent.points) FROM pointsaudit " +
			"LEFT JOIN pointsevent ON pointsaudit.event = pointsevent.resource_uri";
		SQLiteDatabase dbInstance = LtgDatabase.getInstance().getReadableDatabase();
		Cursor cursor = dbInstance.rawQuery(query, null);

		// get sum results
		if (cursor != null && cursor.moveToFirst()) {
			userPoints = cursor.getInt(0);
			cursor.close();

			// The award is given once: a zero total with the award already stored stays zero.
			Cursor awarded = dbInstance.rawQuery("SELECT COUNT(*) FROM pointsaudit LEFT JOIN pointsevent " +
				"ON pointsaudit.event = pointsevent.resource_uri WHERE pointsevent.event = ?",
				new String[] {String.valueOf(PointsEvent.PointsEvents.NEW_USER_EVENT.ordinal())});
			boolean isNewUserAwarded = awarded.moveToFirst() && awarded.getInt(0) > 0;
			awarded.close();
			// Adding the award goes through addPointsEvents, which calls update() again and
			// refreshes userPoints with the award included.
			if (userPoints == 0 && !isNewUserAwarded) {
				PointsSystem.getInstance().addPointsEvent(
					PointsEvent.PointsEvents.NEW_USER_EVENT,
					User.singleton.get().uuid.getValue());
			}
		} else if (cursor != null) {
			cursor.close();
		}
	}

	public void saveToBundle(Bundle outState) {
		/* user points variable */
		if (userPoints != null) {
			outState.putInt("userPoints", userPoints);
		}
	}

	public void restoreFromBundle(Bundle savedInstanceState) {
		/* user points variable */
		userPoints = savedInstanceState.getInt("userPoints");
	}
}
