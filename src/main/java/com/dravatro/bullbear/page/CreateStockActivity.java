/*
 * Builds a form that either creates a new event or edits an existing one, chosen by the "eventId"
 * intent extra, where zero means create. onCreate reads the extras, then initView wires the field
 * prefixes, the date/time pickers and the fund dialog, and then initData loads the existing event
 * in edit mode. An image picked through GraphUtil is uploaded, and the returned URL is kept in
 * eventImageUrl until goSave sends it with the rest of the form. goSave checks the fields in a
 * fixed order and calls createEvent or updateEvent. Invited players come back from
 * AddFriendActivity through onActivityResult.
 */
package com.dravatro.bullbear.page;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.utils.ActivityUtil;
import com.dravatro.bullbear.utils.DateTimeUtil;
import com.dravatro.bullbear.utils.GraphUtil;
import com.dravatro.bullbear.view.PressButton;
import com.dravatro.bullbear.view.PressImage;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CreateStockActivity extends BaseActivity {

	public EditText nameView, descView, poolView, oddView;
	public EditText hashtagView;
	public ImageView imageView;
	public PressButton startTimeView, endTimeView;
	public View inviteButton;
	public PressButton typeView;
	public PressImage fundButton;
	public View progressBar;

	/**
	 * Starts empty. It is replaced only by a successful upload or by the URL of the event loaded
	 * in edit mode, and goSave sends whatever it holds at that moment.
	 */
	public String eventImageUrl = "";

	/**
	 * Static, so one value is shared by every instance of this activity. It indexes
	 * Params.bgEvents for the fallback image and is sent to the server as errorImageIdx.
	 */
	private static int errorImageIdx;
	/**
	 * Position in R.array.event_types, compared against the Params.EVENT_* constants. It starts at
	 * 0 and is sent as a string in goSave.
	 */
	private int evType;
	private String hashtag, pool, odd;
	private String startStr, endStr;
	/**
	 * Static like errorImageIdx. Zero selects create mode, and any other value is the id of the
	 * event being edited.
	 */
	private static int eventId;

	private Event mEvent;

	/**
	 * Starts empty, so an event saved without visiting the invite screen sends an empty player
	 * list. onActivityResult replaces the whole array.
	 */
	private int[] players = new int[0];

	public static final int PLAYERS_REQUEST = 1545;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the orientation is fixed before the base activity sets
		// itself up.
		ActivityUtil.setOrientation(CreateStockActivity.this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_stock);
		showSave();
		// Gives a default index from 0 to bgEvents.length - 1. With 5 backgrounds, the value is
		// one of 0 to 4, and it is used only when the intent has no errorImageIdx extra.
		int random = new Random().nextInt(Params.bgEvents.length);
		// Both extras must be read before initView, which uses errorImageIdx for the Glide
		// fallback and eventId to switch the form into edit mode.
		eventId = getIntent().getIntExtra("eventId", 0);
		errorImageIdx = getIntent().getIntExtra("errorImageIdx", random);
		initView();
		// Registers the callback on the shared GraphUtil instance that onActivityResult feeds. A
		// picked image is compressed if needed, uploaded and shown right away, before the upload
		// has finished.
		GraphUtil.getInstance(true, 2).setOnGraphOKListener(new GraphUtil.OnGraphOKListener() {
			@Override
			public void onGraphOK(Uri uri) {
				File file = new File(uri.getPath());
				// The check uses integer kilobytes, so compression starts at 2049 KB, which is
				// 2,098,176 bytes. If compressing throws, the original file is uploaded.
				try {
					// compress images larger than 2 MB before uploading
					if ((file.length() / 1024) > 2048)
						file = GraphUtil.compress(mContext, uri);
				} catch (IOException e) {
					e.printStackTrace();
				}
				upload(file);
				Glide.with(mContext).load(uri).into(imageView);
			}
		});
		initData();
	}

	public void initView() {
		progressBar = findViewById(R.id.progressBar);
		inviteButton = findViewById(R.id.inviteButton);

		typeView = (PressButton) findViewById(R.id.typeView);
		imageView = (ImageView) findViewById(R.id.imageView);
		nameView = (EditText) findViewById(R.id.nameView);
		hashtagView = (EditText) findViewById(R.id.hashtagView);
		descView = (EditText) findViewById(R.id.descView);
		poolView = (EditText) findViewById(R.id.poolView);
		oddView = (EditText) findViewById(R.id.oddView);

		// Loads the image URL passed in the intent. If it fails, the bgEvents background at
		// errorImageIdx is shown instead.
		Glide.with(getApplicationContext())
				.load(getIntent().getStringExtra("eventImageUrl"))
				.error(Params.bgEvents[errorImageIdx])
				.into(imageView);

		typeView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The room type can be changed only in create mode. When editing, clicks are
				// ignored.
				if (eventId <= 0) {
					new AlertDialog.Builder(mContext, R.style.AlertTheme)
							.setTitle(R.string.type_of_room)
							.setSingleChoiceItems(R.array.event_types, evType, null)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									int selectedPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
									// Stored even when the position matches none of the three
									// cases. In that case the label and the invite button keep
									// their previous state.
									evType = selectedPosition;
									switch (selectedPosition) {
										case Params.EVENT_PUBLIC:
											typeView.setText(R.string.ev_public);
											inviteButton.setVisibility(View.GONE);
											break;
										case Params.EVENT_FRIEND:
											typeView.setText(R.string.ev_friend);
											inviteButton.setVisibility(View.GONE);
											break;
										case Params.EVENT_PRIVATE:
											typeView.setText(R.string.ev_private);
											// Only private rooms show the invite button, which
											// leads to goAdd.
											inviteButton.setVisibility(View.VISIBLE);
											break;
									}
								}
							}).show();
				}
			}
		});

		hashtagView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Puts the prefix back whenever the text lacks it. The setText call fires this
				// watcher again, but the text now starts with the prefix, so it does not repeat.
				// Moving the selection to the end keeps the cursor after the typed text.
				if (!editable.toString().startsWith(Params.JING)) {
					hashtagView.setText(Params.JING + hashtagView.getText());
					Selection.setSelection(hashtagView.getText(), hashtagView.getText().length());
				}
			}
		});
		poolView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Same prefix rule as the hashtag field. goSave removes the first character before
				// parsing the pool.
				if (!editable.toString().startsWith(Params.DOLLAR)) {
					poolView.setText(Params.DOLLAR + poolView.getText());
					Selection.setSelection(poolView.getText(), poolView.getText().length());
				}
			}
		});
		oddView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Same prefix rule. goSave removes two characters from this prefix before parsing
				// the odd.
				if (!editable.toString().startsWith(Params.ODD)) {
					oddView.setText(Params.ODD + oddView.getText());
					Selection.setSelection(oddView.getText(), oddView.getText().length());
				}
			}
		});

		startTimeView = (PressButton) findViewById(R.id.startTimeView);
		endTimeView = (PressButton) findViewById(R.id.endTimeView);
		fundButton = (PressImage) findViewById(R.id.fundButton);
		startTimeView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				Calendar c = Calendar.getInstance();
				DatePickerDialog dialog = new DatePickerDialog(mContext,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
								// The time picker opens only if the date picker view is still
								// shown. The time picker starts at the current hour and minute in
								// 24-hour mode.
								if (view.isShown()) {
									TimePickerDialog dialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
										@Override
										public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
											// The chosen date and time are stored in full in
											// startStr. The button shows only the first 16
											// characters.
											startStr = DateTimeUtil.fullDateTime(year, monthOfYear, dayOfMonth, hourOfDay, minute);
											startTimeView.setText(startStr.substring(0, 16));
										}
									}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
									dialog.show();
								}
							}
						},
						c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
				dialog.show();
			}
		});
		endTimeView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				Calendar c = Calendar.getInstance();
				DatePickerDialog dialog = new DatePickerDialog(mContext,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
								if (view.isShown()) {
									TimePickerDialog dialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
										@Override
										public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
											// Mirrors the start picker, but writes endStr. goSave
											// requires endStr to sort after startStr.
											endStr = DateTimeUtil.fullDateTime(year, monthOfYear, dayOfMonth, hourOfDay, minute);
											endTimeView.setText(endStr.substring(0, 16));
										}
									}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
									dialog.show();
								}
							}
						},
						c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
				dialog.show();
			}
		});
		fundButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				View mView = getLayoutInflater().inflate(R.layout.layout_fund_event, null);
				final EditText poolValueEdit = (EditText) mView.findViewById(R.id.poolValueEdit);
				final AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.add_value)
						.setView(mView)
						.setCancelable(false)
						.setPositiveButton(R.string.yes, null)
						.setNegativeButton(R.string.cancel, null)
						.show();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnSingleClickListener() {
					@Override
					public void onSingleClick(View v) {
						poolValueEdit.setError(null);
						String poolValue = poolValueEdit.getText().toString().trim();
						if (poolValue.isEmpty()) {
							poolValueEdit.setError(getString(R.string.error_field_required));
						} else {
							// Zero passes every check and is sent to fundEvent. Negative values
							// and values above the user's net worth set an error on the field
							// instead.
							Double value = parseNumber(poolValueEdit, poolValue);
							if (value == null) return;
							if (value < 0)
								poolValueEdit.setError(getString(R.string.error_fund_negative));
							else if (value > BaseApp.mUser.getNetWorth())
								poolValueEdit.setError(getString(R.string.error_fund_too_large));
							else
								fundEvent(value, dialog);
						}
					}
				});
			}
		});
		// In edit mode the pool and odd can't be edited directly. The pool grows only through the
		// fund button.
		if (eventId != 0) {
			poolView.setEnabled(false);
			oddView.setEnabled(false);
			fundButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "NewEventPage", null);
		mFirebaseAnalytics.logEvent("NewEventPage", null);
	}

	public void initData() {
		if (eventId == 0) {
			setTitle(R.string.create_event);
		} else {
			setTitle(R.string.update_event);
			// The progressBar passed to ApiCallback is handled by super.onResponse, which each
			// callback here calls first.
			ApiManager.getEventInfo(eventId, new ApiCallback(progressBar) {
				@Override
				public void onResponse(ApiResult result, int id) {
					super.onResponse(result, id);
					if (result.status == 200) {
						String json = result.data;
						mEvent = new Gson().fromJson(json, Event.class);
						nameView.setText(mEvent.getEventName());
						// Setting the text fires the prefix watcher, so a stored hashtag without
						// the prefix gets it added.
						hashtagView.setText(mEvent.getEventHashtag());
						descView.setText(mEvent.getEventDesc());
						poolView.setText(Params.poolFormat.format(mEvent.getEventPool()));
						oddView.setText(Params.poolFormat.format(mEvent.getEventOdd()));
						// Server times are UTC. They are kept as local strings so the pickers and
						// goSave all work in one time zone, and goSave converts them back to UTC.
						startStr = DateTimeUtil.Utc2Local(mEvent.getEventStartTime());
						endStr = DateTimeUtil.Utc2Local(mEvent.getEventEndTime());
						startTimeView.setText(startStr.substring(0, 16));
						endTimeView.setText(endStr.substring(0, 16));
						evType = mEvent.getEventType();
						switch (evType) {
							case Params.EVENT_PUBLIC:
								typeView.setText(R.string.ev_public);
								inviteButton.setVisibility(View.GONE);
								break;
							case Params.EVENT_FRIEND:
								typeView.setText(R.string.ev_friend);
								inviteButton.setVisibility(View.GONE);
								break;
							case Params.EVENT_PRIVATE:
								typeView.setText(R.string.ev_private);
								inviteButton.setVisibility(View.VISIBLE);
								break;
						}
						eventImageUrl = mEvent.getEventImageUrl();
						// Overwrites the index chosen in onCreate, so saving keeps the event's own
						// fallback background.
						errorImageIdx = mEvent.getErrorImageIdx();
						Glide.with(getApplicationContext())
								.load(eventImageUrl)
								.placeholder(R.drawable.colorDraw_SemiTrans)
								.error(Params.bgEvents[errorImageIdx])
								.into(imageView);
						// Once the event has started, both time buttons are disabled, so the times
						// sent on save stay as loaded.
						if (!DateTimeUtil.isFuture(mEvent.getEventStartTime())) {
							startTimeView.setEnabled(false);
							endTimeView.setEnabled(false);
						}
					} else {
						BaseApp.longToast(result.data);
					}
				}
			});
		}
	}

	public void goSave(View view) {
		nameView.setError(null);
		descView.setError(null);
		poolView.setError(null);
		oddView.setError(null);
		String name = nameView.getText().toString().trim();
		String desc = descView.getText().toString().trim();
		hashtag = hashtagView.getText().toString().trim();
		pool = poolView.getText().toString().trim();
		odd = oddView.getText().toString().trim();
		// Prefixes are removed before the empty checks. A field holding only its prefix therefore
		// counts as empty.
		if (hashtag.startsWith(Params.JING))
			hashtag = hashtag.substring(1);
		if (pool.startsWith(Params.DOLLAR))
			pool = pool.substring(1);
		if (odd.startsWith(Params.ODD))
			odd = odd.substring(2);
		// Only the first failing field gets an error, in the order name, description, pool, odd.
		if (name.isEmpty()) {
			nameView.setError(getString(R.string.error_field_required));
		} else if (desc.isEmpty()) {
			descView.setError(getString(R.string.error_field_required));
		} else if (pool.isEmpty()) {
			poolView.setError(getString(R.string.error_field_required));
		} else if (odd.isEmpty()) {
			oddView.setError(getString(R.string.error_field_required));
		} else {
			Double poolSize = parseNumber(poolView, pool);
			if (poolSize == null) return;
			// The bounds apply only when creating. For example, with a net worth of 500, a pool of
			// 600 is rejected on create but accepted on update.
			if (eventId == 0 && poolSize < 0)
				poolView.setError(getString(R.string.error_pool_negative));
			else if (eventId == 0 && poolSize > BaseApp.mUser.getNetWorth())
				poolView.setError(getString(R.string.error_pool_too_large));
			else {
				Double oddValue = parseNumber(oddView, odd);
				if (oddValue == null) return;
				// Accepts 0.1 through 10 inclusive on create. For example, 0.05 and 10.5 are
				// rejected, while 10 passes.
				if (eventId == 0 && (oddValue < 0.1 || oddValue > 10))
					oddView.setError(getString(R.string.error_odd_out_of_range));
				else {
					if (startStr == null || endStr == null) {
						BaseApp.longToast(getString(R.string.error_set_datetime));
					} else if (startStr.compareTo(endStr) >= 0) {
						BaseApp.longToast(R.string.error_end_after_start);
					} else {
						Map<String, String> params = new HashMap<>();
						params.put("eventName", name);
						params.put("eventHashtag", hashtag);
						params.put("eventDesc", desc);
						// The pool and odd are sent as the trimmed text without prefixes, not as
						// the parsed numbers.
						params.put("eventPool", pool);
						params.put("eventOdd", odd);
						params.put("eventType", String.valueOf(evType));
						params.put("errorImageIdx", String.valueOf(errorImageIdx));
						params.put("eventImageUrl", eventImageUrl);
						params.put("eventStartTime", DateTimeUtil.Local2Utc(startStr));
						params.put("eventEndTime", DateTimeUtil.Local2Utc(endStr));
						if (eventId == 0) {
							ApiManager.createEvent(params, players, new ApiCallback(progressBar) {
								@Override
								public void onResponse(ApiResult result, int id) {
									super.onResponse(result, id);
									// Statuses 200 and 201 both show an alert and close the form
									// when it is dismissed. 601 has its own message, and any other
									// status shows the server text.
									switch (result.status) {
										case 200:
											BaseApp.showAlert(mContext, R.string.alert, R.string.new_event_submitted, null)
													.setOnDismissListener(new DialogInterface.OnDismissListener() {
														@Override
														public void onDismiss(DialogInterface dialog) {
															finish();
														}
													});
											break;
										case 201:
											BaseApp.showAlert(mContext, R.string.alert, R.string.event_created, null)
													.setOnDismissListener(new DialogInterface.OnDismissListener() {
														@Override
														public void onDismiss(DialogInterface dialog) {
															finish();
														}
													});
											break;
										case 601:
											BaseApp.shortToast(R.string.createEvent_601);
											break;
										default:
											BaseApp.shortToast(result.data);
											break;
									}
								}
							});

						} else {
							ApiManager.updateEvent(eventId, params, players, new ApiCallback(progressBar) {
								@Override
								public void onResponse(ApiResult result, int id) {
									super.onResponse(result, id);
									// Unlike create, an update leaves the form open whatever the
									// status.
									switch (result.status) {
										case 200:
											BaseApp.longToast(R.string.event_updated);
											break;
										case 201:
											BaseApp.shortToast(R.string.info_submitted);
											break;
										case 601:
											BaseApp.shortToast(R.string.updateEvent_601);
											break;
										default:
											BaseApp.shortToast(result.data);
											break;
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
	 * Shows a static help layout. Its close button is looked up after show(), because the dialog
	 * view exists only from then.
	 */
	public void goShowHashtag(View view) {
		final AlertDialog mAlert = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(R.layout.layout_hashtag).show();
		mAlert.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				mAlert.dismiss();
			}
		});
	}

	public void goShowOdds(View view) {
		final AlertDialog mAlert = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(R.layout.layout_odds).show();
		mAlert.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				mAlert.dismiss();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to GraphUtil first so it can handle its own photo requests. After
		// that, only an OK result for PLAYERS_REQUEST replaces players.
		GraphUtil.getInstance(true, 2).onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PLAYERS_REQUEST && resultCode == Activity.RESULT_OK) {
			players = data.getIntArrayExtra("players");
		}
	}

	public void goTakePhoto(View v) {
		// The picked image comes back through onActivityResult and then the listener registered in
		// onCreate.
		GraphUtil.popUp(this);
	}

	public void upload(File file) {
		// Only status 200 updates eventImageUrl. After a failed upload, the preview still shows
		// the new image, but a save sends the previous URL.
		ApiManager.upload(file, new ApiCallback(progressBar) {
			@Override
			public void onResponse(ApiResult result, int id) {
				super.onResponse(result, id);
				switch (result.status) {
					case 200:
						eventImageUrl = result.data;
						BaseApp.longToast(R.string.image_uploaded);
						break;
					case 601:
						BaseApp.shortToast(R.string.upload_601);
						break;
					default:
						BaseApp.shortToast(result.data);
						break;
				}
			}
		});
	}

	public void goAdd(View v) {
		Intent intent = new Intent(mContext, AddFriendActivity.class);
		intent.putExtra("eventId", eventId);
		// The eventId extra lets the friend screen know which event the invitations are for.
		startActivityForResult(intent, PLAYERS_REQUEST);
	}

	public void fundEvent(final double fundValue, final AlertDialog dialog) {
		// In create mode this does nothing.
		if (eventId != 0)
			ApiManager.fundEvent(eventId, fundValue, new ApiCallback(null) {
				@Override
				public void onResponse(ApiResult result, int id) {
					super.onResponse(result, id);
					if (result.status == 200) {
						// The pool is updated here rather than fetched again. For example, a pool
						// of 100 funded with 25 shows 125.
						// Before the event info has loaded, that load shows the new pool.
						if (mEvent != null) {
							mEvent.setEventPool(mEvent.getEventPool() + fundValue);
							poolView.setText(Params.poolFormat.format(mEvent.getEventPool()));
						}
						// On failure the dialog stays open with the server message, so the user
						// can retry or cancel.
						dialog.dismiss();
						BaseApp.shortToast(R.string.value_added);
					} else {
						BaseApp.shortToast(result.data);
					}
				}
			});
	}
}
