/*
 * Routes callbacks from several Android and library listener interfaces into one object whose
 * behaviour is chosen by the integer kind. The target field holds the object that kind acts on.
 * onChanged, onUploadProgress, updateRow and toString switch on kind and cast target, so kind and
 * target must match or the cast throws. Kind 9 expects a FileListController, 10 an
 * UploadProgressDialog, 11 a FirmwareUpdateState, 13 a ScrollLayoutHolder, and other observer
 * kinds a StatusViewHolder. The swipe, marker, inset and toString paths instead cast target to a
 * SwipeDismissBehavior, MapViewController, AppBarLayout or String.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.BaseBundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji2.text.UploadProgressDialog;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Observer;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;



import app.config.NtripStatus;
import app.config.StatusViewHolder;
import app.bluetooth.DownloadStatus;
import app.diagnostic.SocketClient;
import app.store.BundleHolder;
import app.files.CheckableItem;
import firmware.FirmwareUpdateState;
import app.gnss.FileDldStat;
import app.gnss.FileGroup;
import app.gnss.FixedText;
import app.gnss.ObserverHolder;
import app.gnss.StatusFrame;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import app.map.BadgeDrawable;
import app.map.MapViewController;
import app.map.ScrollLayoutHolder;
import app.map.SurveyDialogHolder;
import app.task.ActionTask;
import app.ui2.MainTask;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.WeakHashMap;

import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.madoca.R;

import jaltetor.datalist.FileListController;

public final class Dispatcher implements OnApplyWindowInsetsListener, Observer, ItemizedIconOverlay.OnItemGestureListener {
	/**
	 * Read by every switch in this class to pick a branch; kinds not listed in a switch fall to
	 * its default branch.
	 */
	public int kind;
	/**
	 * Object the selected branch casts and acts on; its runtime type has to match kind or a
	 * ClassCastException is thrown.
	 */
	public Object target;

	public Dispatcher(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	/**
	 * Builds the target from kind alone: kind 12 gets a filled direct float buffer, and every
	 * other kind gets a new SocketClient for a fixed host and port.
	 */
	public Dispatcher(int kind) {
		this.kind = kind;
		if (kind != 12) {
			SocketClient client = new SocketClient("192.168.3.8", 8611);
			this.target = client;
		} else {
			// 288 bytes hold exactly the 72 floats below at 4 bytes each; the native order is set
			// before asFloatBuffer so the float view inherits it.
			ByteBuffer buffer = ByteBuffer.allocateDirect(288);
			buffer.order(ByteOrder.nativeOrder());
			FloatBuffer floatBuffer = buffer.asFloatBuffer();
			this.target = floatBuffer;
			float[] coords = new float[] {
				-0.5f, -0.1f, 0.5f, 0.5f, -0.1f, 0.5f, -0.5f, 0.1f, 0.5f, 0.5f, 0.1f, 0.5f,
				-0.5f, -0.2f, -0.5f, 0.5f, -0.2f, -0.5f, -0.5f, 0.2f, -0.5f, 0.5f, 0.2f, -0.5f,
				-0.5f, -0.1f, 0.5f, -0.5f, -0.2f, -0.5f, -0.5f, 0.1f, 0.5f, -0.5f, 0.2f, -0.5f,
				0.5f, -0.1f, 0.5f, 0.5f, -0.2f, -0.5f, 0.5f, 0.1f, 0.5f, 0.5f, 0.2f, -0.5f,
				-0.5f, 0.1f, 0.5f, 0.5f, 0.1f, 0.5f, -0.5f, 0.2f, -0.5f, 0.5f, 0.2f, -0.5f,
				-0.5f, -0.1f, 0.5f, 0.5f, -0.1f, 0.5f, -0.5f, -0.2f, -0.5f, 0.5f, -0.2f, -0.5f
			};
			// put leaves the position at 72, so it is rewound to 0 for readers to see every value
			// from the start; the Buffer cast binds the call to Buffer.position, which exists on
			// all Java versions.
			floatBuffer.put(coords);
			((Buffer) floatBuffer).position(0);
		}
	}

	/**
	 * Shorthand for kind 2 with the toggle group as target.
	 */
	public Dispatcher(MaterialButtonToggleGroup group) {
		this(2, group);
	}

	/**
	 * Each alpha fraction is clamped into 0..1, so 0.1 and 0.6 pass through unchanged. This
	 * constructor sets target to the behavior.
	 */
	public Dispatcher(SwipeDismissBehavior swipeDismissBehavior) {
		this.kind = 7;
		this.target = swipeDismissBehavior;
		float startAlpha = Math.min(Math.max(0.0f, 0.1f), 1.0f);
		swipeDismissBehavior.setStartAlphaSwipeDistance(startAlpha);
		float endAlpha = Math.min(Math.max(0.0f, 0.6f), 1.0f);
		swipeDismissBehavior.setEndAlphaSwipeDistance(endAlpha);
		// Only start-to-end swipes dismiss; dismissView assumes this same direction value.
		swipeDismissBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
	}

	/**
	 * Dismisses at once without animation. When the behaviour allows it, the view is shifted one
	 * full width, made transparent and reported to the listener, and true is returned; otherwise
	 * the view is left untouched and false is returned.
	 */
	public final boolean dismissView(View view) {
		boolean dismissed = ((SwipeDismissBehavior) this.target).canSwipeDismissView(view);
		if (!dismissed) {
			return false;
		} else {
			boolean isRtl = false;
			if (ViewCompat.getLayoutDirection(view) == 1) {
				isRtl = true;
			}
			// The behavior keeps its direction private; kind 7 sets START_TO_END (0).
			int swipeDirection = SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END;
			// Example: with START_TO_END in a left-to-right layout, shouldAnimateRight is false
			// and a 300-pixel-wide view moves by +300; in right-to-left it is true and the view
			// moves by -300.
			boolean shouldAnimateRight = (swipeDirection == 0 && isRtl) || (swipeDirection == 1 && !isRtl);
			int rightOffset = shouldAnimateRight ? -view.getWidth() : view.getWidth();
			view.offsetLeftAndRight(rightOffset);
			view.setAlpha(0.0f);
			SwipeDismissBehavior.OnDismissListener listener = ((SwipeDismissBehavior) this.target).getListener();
			// With no listener registered, the dismissal still counts as done.
			if (listener != null) {
				listener.onDismiss(view);
			}
			return true;
		}
	}

	/**
	 * Kind 14 (target: the osmdroid MapViewController) is the marker overlays' gesture listener: a
	 * tap on a waypoint marker runs ActionTask kind 8 on the map's handler.
	 */
	@Override
	public final boolean onItemSingleTapUp(int position, Object item) {
		// The marker's drawable is read as a BadgeDrawable, so markers built with other drawable
		// types make this cast throw.
		BadgeDrawable drawable = (BadgeDrawable) ((OverlayItem) item).getDrawable();
		((MapViewController) this.target).handler.post(new ActionTask(this, drawable, item, 8));
		// Returning true marks the tap as handled by this listener.
		return true;
	}

	@Override
	public final boolean onItemLongPress(int position, Object item) {
		// Long presses are left unhandled.
		return false;
	}

	@Override
	public final void onChanged(Object message) {
		// Kind 9 handles file-list bundles, kinds 10 and 11 go to onUploadProgress, and kind 13
		// and any other kind go to updateRow.
		switch (this.kind) {
			case 9:
				BundleHolder bundleEvent = (BundleHolder) message;
				BaseBundle bundle = bundleEvent.bundle;
				// CODE1 picks the event family: 206 is a list or download event sub-coded by
				// CODE2, and 207 is a download failure. Missing keys read as 0, which matches
				// neither, so the event is ignored.
				int code1 = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
				int code2 = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
				if (code1 != 206) {
					// Acts only while a download dialog is open. The keep-screen-on flag is
					// cleared even when no ErrorMsg is present, but the dialog then stays up.
					if (code1 == 207 && ((FileListController) this.target).progressDialog != null) {
						boolean hasError = bundle.containsKey("ErrorMsg");
						if (hasError) {
							String errorMessage = bundle.getString("ErrorMsg");
							FileListController controller = (FileListController) this.target;
							controller.progressDialog.dismiss();
							FileListController viewController = (FileListController) this.target;
							viewController.progressDialog = null;
							FileListController controllerTarget = (FileListController) this.target;
							controllerTarget.progressBar = null;
							FileListController controllerRef = controllerTarget;
							// The message is the escaped text, which ends in a newline, followed
							// by the bundle's error string.
							String messageBody = new String(
								"\u30c0\u30A6\u30F3\u30ED\u30FC\u30C9\u3067\u30A8\u30E9\u30FC\u304C\u767A\u751F\u3057\u307E\u3057\u305F\u3002\n"
									+ errorMessage
							);
							FileListController.showMessage(controllerRef, messageBody);
						}
						FileListController window = (FileListController) this.target;
						window.getActivity().getWindow().clearFlags(128);
					}
				} else if (code2 == 0) {
					// CODE2 0 delivers listing pages: the bundle holder is a growing list of
					// FileGroup pages, and lastSize remembers how many were already merged.
					FileListController listController = (FileListController) this.target;
					ActionMode actionMode = FileListController.actionMode;
					Timer timer = listController.timer;
					if (timer != null) {
						try {
							timer.cancel();
							listController.timer = null;
						} catch (Exception exception) {
						}
					}

					FileListController handler = (FileListController) this.target;
					// lastSize is advanced before the loop, so a page whose merge throws is not
					// revisited by the next event; the exception itself is swallowed.
					try {
						int previousCount = handler.lastSize;
						int nextIndex = bundleEvent.size();
						handler.lastSize = nextIndex;
						ArrayList fileItems = handler.items;
						// lastSize 0 marks a fresh listing, so earlier items are dropped; later
						// pages only append.
						if (previousCount == 0) {
							fileItems.clear();
						}

						// sortMode 1 keeps names containing "nmea", and any other mode keeps names
						// containing "ubx"; the test is a substring match anywhere in the text.
						String extension = handler.sortMode == 1 ? "nmea" : "ubx";

						// Example: lastSize 2 and size 5 merge pages 2, 3 and 4 only.
						for (int groupIndex = previousCount; groupIndex < nextIndex; groupIndex++) {
							FileGroup fileGroup = (FileGroup) bundleEvent.get(groupIndex);

							for (int entryIndex = 0; entryIndex < fileGroup.entries.size(); entryIndex++) {
								FixedText fileText = (FixedText) fileGroup.entries.get(entryIndex);
								String fileName = fileText.getText();
								if (fileName.indexOf(extension) != -1) {
									CheckableItem item = new CheckableItem();
									FixedText sourceText = (FixedText) fileGroup.entries.get(entryIndex);
									File sourceFile = new File(sourceText.getText());
									item.file = sourceFile;
									FixedText sizeText = (FixedText) fileGroup.entries.get(entryIndex);
									item.length = sizeText.length;
									// indexOf relies on CheckableItem's equals to skip files
									// already listed, so repeated pages add no duplicates.
									int foundIndex = fileItems.indexOf(item);
									if (foundIndex == -1) {
										fileItems.add(item);
									}
								}
							}

							// handler doubles as the Comparator; sorting and redrawing happen once
							// per merged page.
							Collections.sort(fileItems, handler);
							handler.adapter.notifyDataSetChanged();
							handler.refreshView();
							// A short page, for example one with 7 entries, calls loadMore; a page
							// of 10 or more entries does not.
							if (fileGroup.entries.size() < 10) {
								handler.loadMore();
							}
						}
					} catch (Exception exception) {
					}
				} else if (code2 == 2) {
					// CODE2 2 reports deletions: each name in the new pages removes every list
					// item whose file name matches it exactly.
					FileListController listController = (FileListController) this.target;
					ActionMode actionMode = FileListController.actionMode;
					try {
						int previousCount = listController.lastSize;
						int nextIndex = bundleEvent.size();
						listController.lastSize = nextIndex;

						for (int groupIndex = previousCount; groupIndex < nextIndex; groupIndex++) {
							FileGroup fileGroup = (FileGroup) bundleEvent.get(groupIndex);
							fileGroup.entries.size();
							int deletedCount = 0;

							for (int entryIndex = 0; entryIndex < fileGroup.entries.size(); entryIndex++) {
								FixedText fileText = (FixedText) fileGroup.entries.get(entryIndex);
								String fileName = fileText.getText();

								// Walking from the end keeps the indices of unvisited items valid
								// after a remove.
								for (int itemIndex = listController.items.size() - 1; itemIndex >= 0; itemIndex--) {
									CheckableItem item = (CheckableItem) listController.items.get(itemIndex);
									String itemName = item.file.getName();
									boolean sameName = itemName.equals(fileName);
									if (sameName) {
										listController.items.remove(itemIndex);
										listController.adapter.notifyDataSetChanged();
										deletedCount++;
									}
								}
							}

							// One toast per page that removed at least one item, for example
							// deleted_message formatted with 3. Toast duration 1 is the long
							// length.
							if (deletedCount > 0) {
								String template = listController.getString(R.string.deleted_message);
								Object[] formatArgs = new Object[] {deletedCount};
								String statusMessage = String.format(template, formatArgs);
								Toast toast = Toast.makeText(listController.activity, statusMessage, 1);
								toast.show();
								listController.refreshView();
							}
						}
					} catch (Exception exception) {
					}
				} else if (code2 == 4) {
					// CODE2 4 reports a bulk deletion: a page whose first entry equals the current
					// extension exactly and whose count is positive clears the whole list. Unlike
					// the branches above, this runs outside a try.
					FileListController listController = (FileListController) this.target;
					int previousCount = listController.lastSize;
					int nextIndex = bundleEvent.size();
					listController.lastSize = nextIndex;

					// Walks the same new-page range as the other branches, using previousCount
					// itself as the index.
					for (; nextIndex > previousCount; previousCount++) {
						FileGroup fileGroup = (FileGroup) bundleEvent.get(previousCount);
						int deletedCount = fileGroup.count;
						String expected = listController.sortMode == 1 ? "nmea" : "ubx";
						FixedText firstEntry = (FixedText) fileGroup.entries.get(0);
						boolean sameGroup = firstEntry.getText().equals(expected);
						if (sameGroup) {
							if (deletedCount > 0) {
								FileListController controllerRef = (FileListController) this.target;
								String template = controllerRef.getString(R.string.deleted_message);
								Object[] formatArgs = new Object[] {deletedCount};
								String statusMessage = String.format(template, formatArgs);
								Toast toast = Toast.makeText(controllerRef.activity, statusMessage, 1);
								toast.show();
								((FileListController) this.target).items.clear();
								((FileListController) this.target).adapter.notifyDataSetChanged();
								((FileListController) this.target).refreshView();
							}
						}
					}
				} else if (code2 == 1 || code2 == 8) {
					// CODE2 1 or 8 is download progress. It applies only when the visible page is
					// this list's page, sortMode - 1 (sortMode 1 matches page 0).
					FileListController listController = (FileListController) this.target;
					if (listController.activity.currentPage != listController.sortMode - 1) {
						break;
					}

					// The first progress event builds the non-cancelable dialog and later events
					// reuse it. An inflation failure is swallowed and can leave progressBar null,
					// so the update below is skipped.
					if (listController.progressDialog == null) {
						String progressPayload = bundle.getString("Name");
						FileListController controllerRef = (FileListController) this.target;

						try {
							View progressView = LayoutInflater.from(controllerRef.getContext())
								.inflate(R.layout.progress_dialog_horiz, null, false);
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
								controllerRef.getContext(),
								0
							);
							String fileName = progressPayload;
							StringBuilder builder = new StringBuilder("Downloading file ");
							builder.append(fileName);
							builder.append("\n Please wait...");
							String dialogTitle = builder.toString();
							dialogBuilder.setTitle(dialogTitle);
							AlertDialog.Builder cancelableBuilder = dialogBuilder
								.setView(progressView)
								.setCancelable(false);
							controllerRef.progressBar = (ProgressBar) progressView
								.findViewById(R.id.progressBar2);
							controllerRef.progressText = (TextView) progressView
								.findViewById(R.id.txtStatus);
							controllerRef.progressText.setVisibility(View.VISIBLE);
							controllerRef.progressDialog = cancelableBuilder.create();
							controllerRef.progressDialog.show();
						} catch (Exception exception) {
						}

						// 128: keep the screen on while the download runs
						FileListController window = (FileListController) this.target;
						window.getActivity().getWindow().addFlags(128);
					}

					// With no bar there is nothing to update.
					if (((FileListController) this.target).progressBar == null) {
						break;
					}

					int total = bundle.getInt("Total", 0);
					int current = bundle.getInt("Current", 0);
					TextView progressLabel = ((FileListController) this.target).progressText;
					// Example: current 1536 and total 2048 show "1KB/2KB (75.0%)"; integer
					// division truncates the KB figures.
					String progressLabelText = String.format(
						"%dKB/%dKB (%.1f%%)",
						current / 1024,
						total / 1024,
						(current * 100.0) / total
					);
					progressLabel.setText(progressLabelText);
					((FileListController) this.target).progressBar.setMax(total);
					((FileListController) this.target).progressBar.setProgress(current);
					// Three outcomes: if current differs from total, the dialog stays up; equal
					// and positive counts are a success; equal counts at zero or below are
					// reported as an unknown error.
					if (total <= 0 || total != current) {
						if (total != current) {
							break;
						}

						((FileListController) this.target).progressDialog.dismiss();
						FileListController controller = (FileListController) this.target;
						controller.progressDialog = null;
						FileListController controllerHolder = (FileListController) this.target;
						controllerHolder.progressBar = null;
						FileListController controllerRef = controllerHolder;
						String messageBody = new String(
							"\u30c0\u30A6\u30F3\u30ED\u30FC\u30C9\u3067\u30A8\u30E9\u30FC\u304C\u767A\u751F\u3057\u307E\u3057\u305F\u3002\n Unknown error"
						);
						FileListController.showMessage(controllerRef, messageBody);
						FileListController window = (FileListController) this.target;
						window.getActivity().getWindow().clearFlags(128);
					} else {
						((FileListController) this.target).progressDialog.dismiss();
						FileListController controller = (FileListController) this.target;
						controller.progressDialog = null;
						FileListController controllerHolder = (FileListController) this.target;
						controllerHolder.progressBar = null;
						FileListController controllerRef = controllerHolder;
						FileListController.showMessage(controllerRef, "\u6b63\u5e38\u306b\u30c0\u30A6\u30F3\u30ED\u30FC\u30C9\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f");
						FileListController window = (FileListController) this.target;
						window.getActivity().getWindow().clearFlags(128);
					}
				}
				break;
			case 10:
				// Kinds 10 and 11 share onUploadProgress, which tells them apart by kind.
				onUploadProgress((DownloadStatus) message);
				break;
			case 11:
				onUploadProgress((DownloadStatus) message);
				break;
			case 13:
				updateRow((ObserverHolder) message);
				break;
			default:
				// Every other kind, including 13, goes to updateRow.
				updateRow((ObserverHolder) message);
		}
	}

	/**
	 * Applies one progress code to an upload dialog (kind 10) or to a firmware update (any other
	 * kind), and does nothing while the target is not active.
	 */
	public final void onUploadProgress(DownloadStatus status) {
		switch (this.kind) {
			case 10: {
				UploadProgressDialog installer = (UploadProgressDialog) this.target;
				if (installer.active) {
					int code = status.code;
					String message = status.message;
					// 200 is a new upload's start. -1 (202 from FileDldStat) means success and 211
					// or -2 carries a message to show; both end with a. Any other code is
					// progress: 4250 sets the bar to 42 and the text to "42.50%".
					if (code == 200) {
					} else if (code == -1 || code == 202 && installer.source == FileDldStat.sDispatcher) {
						ProgressBar progressView = (ProgressBar) installer.progressBar;
						Context context = progressView.getContext();
						Toast toast = Toast.makeText(
							context,
							"File upload to receiver success",
							1
						);
						toast.show();
						installer.close();
					} else if (code == 211 || code == -2) {
						ProgressBar progressView = (ProgressBar) installer.progressBar;
						Context context = progressView.getContext();
						Toast toast = Toast.makeText(context, message, 1);
						toast.show();
						installer.close();
					} else {
						ProgressBar progressView = (ProgressBar) installer.progressBar;
						progressView.setProgress(code / 100);
						TextView statusView = (TextView) installer.statusText;
						String formatted = String.format("%.2f%%", code / 100.0);
						statusView.setText(formatted);
					}
				}
				break;
			}
			default: {
				// Firmware path: 200 and 201 are ignored, 202 is success and -2 shows the status
				// message. Any other code is already a whole percent, for example 37 sets the bar
				// to 37 and the text to "(37%)".
				FirmwareUpdateState installer = (FirmwareUpdateState) this.target;
				if (installer.active) {
				int code = status.code;
				String message = status.message;
				if (code != 201) {
					if (code == 200) {
					} else if (code == 202) {
						ProgressBar progressView = (ProgressBar) installer.progressBar;
						Context context = progressView.getContext();
						Toast toast = Toast.makeText(
							context,
							"Extension module firmware updated!",
							1
						);
						toast.show();
						installer.close();
					} else if (code == -2) {
						ProgressBar progressView = (ProgressBar) installer.progressBar;
						Context context = progressView.getContext();
						Toast toast = Toast.makeText(context, message, 1);
						toast.show();
						installer.close();
					} else {
						ProgressBar progressView = (ProgressBar) installer.progressBar;
						progressView.setProgress(code);
						TextView statusView = (TextView) installer.progressText;
						String formatted = String.format("(%d%%)", code);
						statusView.setText(formatted);
					}
				}
				}
			}
		}
	}

	/**
	 * Refreshes one status display from an observed value. Kind 13 fills the NTRIP row of a
	 * ScrollLayoutHolder from an NtripStatus; any other kind fills a StatusViewHolder from a
	 * StatusFrame.
	 */
	public final void updateRow(ObserverHolder observer) {
		// 8 is View.GONE and 0 is View.VISIBLE; this starts at GONE and is used as the hidden
		// value.
		int viewVisibility = 8;
		int kind = this.kind;
		boolean shouldShowPlay = false;
		switch (kind) {
			case 13: {
				NtripStatus status = (NtripStatus) observer;
				// The try covers the whole refresh, so any exception silently skips the rest, but
				// the ActionRunnable post after the catch still runs every time.
				try {
					// A mode of 0 or below only blanks stateText and leaves the rest of the row as
					// it was.
					if (status.mode > 0) {
						short flags = status.flags;
						// flags exactly 64 hides the address, host and mount-point rows.
						// Elsewhere, flags below 64 show the address, message and status text, and
						// 64 or above blank them.
						boolean isHttpFlags = flags == 64;
						int hiddenVisibility = isHttpFlags ? viewVisibility : 0;
						((ScrollLayoutHolder) this.target).localAddrLayout.setVisibility(hiddenVisibility);
						((ScrollLayoutHolder) this.target).hostLayout.setVisibility(hiddenVisibility);
						((ScrollLayoutHolder) this.target).mountPointLayout.setVisibility(hiddenVisibility);
						// The wifi row also hides when hostText is empty.
						int headerVisibility = isHttpFlags || status.hostText.equals("") ? viewVisibility : 0;
						((ScrollLayoutHolder) this.target).wifiLayout.setVisibility(headerVisibility);
						((ScrollLayoutHolder) this.target).progressBar.setVisibility(viewVisibility);
						((ScrollLayoutHolder) this.target).serviceButton.setVisibility(View.VISIBLE);
						TextView titleText = ((ScrollLayoutHolder) this.target).wifiSsidText;
						String hostText = status.hostText;
						titleText.setText(hostText);
						TextView nameText = ((ScrollLayoutHolder) this.target).localAddrText;
						String nameValue = status.flags < 64 ? status.ipAddress : "";
						nameText.setText(nameValue);
						((ScrollLayoutHolder) this.target).ntripSwitch.setVisibility(View.VISIBLE);
						boolean checked = ((ScrollLayoutHolder) this.target).ntripSwitch.isChecked();
						((ScrollLayoutHolder) this.target).ntripLayout.setVisibility(checked ? 0 : viewVisibility);
						String messageValue = status.flags < 64 ? status.message : "";
						// The error row shows only for a non-empty message while the state is not
						// 5.
						if (!messageValue.equals("") && status.state != 5) {
							((ScrollLayoutHolder) this.target).errorLayout.setVisibility(View.VISIBLE);
							String displayMessage = status.flags < 64 ? status.message : "";
							if (displayMessage != null) {
								TextView messageText = ((ScrollLayoutHolder) this.target).errorText;
								String displayValue = status.flags < 64 ? status.message : "";
								messageText.setText(displayValue);
							} else {
								TextView messageText = ((ScrollLayoutHolder) this.target).errorText;
								messageText.setText("");
							}
						} else {
							((ScrollLayoutHolder) this.target).errorLayout.setVisibility(viewVisibility);
						}

						TextView idText = ((ScrollLayoutHolder) this.target).ntripTypeText;
						String modeText = status.getModeText();
						idText.setText(modeText);
						TextView timeText = ((ScrollLayoutHolder) this.target).hostText;
						String hostPortText = status.getHostPort();
						timeText.setText(hostPortText);
						TextView codeText = ((ScrollLayoutHolder) this.target).mountPointText;
						String codeValue = status.flags < 64 ? status.statusText : "";
						codeText.setText(codeValue);
						TextView statusText = ((ScrollLayoutHolder) this.target).statusText;
						String stateText = status.getStateText();
						statusText.setText(stateText);
						TextView valueText = ((ScrollLayoutHolder) this.target).stateText;
						String valueState = status.getStateText();
						valueText.setText(valueState);
						// Only state 5 shows a satellite summary; other states clear it.
						if (status.state == 5) {
							TextView detailText = ((ScrollLayoutHolder) this.target).msgRateText;
							String satelliteSummary = status.getSatelliteSummary();
							detailText.setText(satelliteSummary);
						} else {
							TextView detailText = ((ScrollLayoutHolder) this.target).msgRateText;
							detailText.setText("");
						}

						short flagsForButton = status.flags;
						boolean renderButton = flagsForButton < 64;
						int buttonVisibility = renderButton ? 0 : 8;
						((ScrollLayoutHolder) this.target).serviceButton.setVisibility(buttonVisibility);
						int state = status.state;
						// Pause is the default icon; only states 0 and 6 switch it to play.
						int iconRes = android.R.drawable.ic_media_pause;
						// Sets statusText's colour: states 2, 3, 7 and 10 are green, 1, 8 and 9
						// yellow, 0 and 6 red, and 5 depends on age. State 4 and unknown states
						// keep the current colour.
						switch (state) {
							case 2:
							case 10:
								((ScrollLayoutHolder) this.target).statusText.setTextColor(Color.GREEN);
								break;
							case 3:
								statusText.setTextColor(Color.GREEN);
								break;
							case 4:
							default:
								break;
							case 5:
								long lastUpdate = status.lastUpdate;
								// Example: an update 4000 ms old turns yellow and one 2500 ms old
								// stays green. Past 10000 ms with flags 64, the state is reset to
								// 0 for the next refresh, although this call still picks the
								// colour.
								long elapsed = System.currentTimeMillis() - lastUpdate;
								if (elapsed > 10000L && status.flags == 64) {
									status.state = 0;
								}

								int statusColor =
									elapsed >= 3000L ? Color.YELLOW : Color.GREEN;
								statusText.setTextColor(statusColor);
								break;
							case 6:
								((ScrollLayoutHolder) this.target).statusText.setTextColor(Color.RED);
								shouldShowPlay = true;
								iconRes = android.R.drawable.ic_media_play;
								break;
							case 7:
								statusText.setTextColor(Color.GREEN);
								break;
							case 8:
								((ScrollLayoutHolder) this.target).statusText.setTextColor(Color.YELLOW);
								// State 8 counts as stopped but keeps the pause icon.
								shouldShowPlay = true;
								break;
							case 9:
								((ScrollLayoutHolder) this.target).statusText.setTextColor(Color.YELLOW);
								break;
							case 0:
								((ScrollLayoutHolder) this.target).statusText.setTextColor(Color.RED);
								shouldShowPlay = true;
								iconRes = android.R.drawable.ic_media_play;
								break;
							case 1:
								((ScrollLayoutHolder) this.target).statusText.setTextColor(Color.YELLOW);
						}

						// In any state not marked stopped (0, 6 or 8), an open survey dialog held
						// in SurveyDialogHolder.instance is dismissed and the reference is
						// cleared.
						if (!shouldShowPlay) {
							SurveyDialogHolder dialog = SurveyDialogHolder.instance;
							if (dialog != null) {
								dialog.dismiss();
								SurveyDialogHolder.instance = null;
							}
						}

						// stateText copies statusText's colour, including a colour left from an
						// earlier call when this state set none.
						ColorStateList statusColors = ((ScrollLayoutHolder) this.target).statusText.getTextColors();
						((ScrollLayoutHolder) this.target).stateText.setTextColor(statusColors);
						// The icon and tag are rewritten only on a change; the tag mirrors the
						// drawable id currently shown.
						if (iconRes != ((ScrollLayoutHolder) this.target).playIcon) {
							((ScrollLayoutHolder) this.target).playIcon = iconRes;
							((ScrollLayoutHolder) this.target).serviceButton.setImageResource(((ScrollLayoutHolder) this.target).playIcon);
							((ScrollLayoutHolder) this.target).serviceButton.setTag(Integer.valueOf(((ScrollLayoutHolder) this.target).playIcon));
						}
					} else {
						TextView valueText = ((ScrollLayoutHolder) this.target).stateText;
						valueText.setText("");
					}
				} catch (Exception exception) {
				}

				((ScrollLayoutHolder) this.target).ntripLayout.post(new androidx.activity.ActionRunnable(25, this));
				break;
			}
			default: {
				// level 1 shows the panel with "in-progress"; any other level hides it and shows
				// "deactive".
				StatusFrame frame = (StatusFrame) observer;
				int level = frame.level;
				if (level != 1) {
					viewVisibility = 8;
				} else {
					viewVisibility = 0;
				}

				LinearLayout panel = (LinearLayout) ((StatusViewHolder) this.target).panel;
				panel.setVisibility(viewVisibility);
				String statusText = frame.level == 1 ? "in-progress" : "deactive";
				TextView lineOne = (TextView) ((StatusViewHolder) this.target).lineOne;
				lineOne.setText(statusText);
				String seqText = Integer.toString(frame.seq);
				TextView lineTwo = (TextView) ((StatusViewHolder) this.target).lineTwo;
				lineTwo.setText(seqText);
				// offsetY is in hundredths: 1234 displays as "12.3".
				String offsetText = String.format("%.1f", frame.offsetY / 100.0);
				TextView lineThree = (TextView) ((StatusViewHolder) this.target).lineThree;
				lineThree.setText(offsetText);
				StatusViewHolder holder = (StatusViewHolder) this.target;
				boolean wasVisible = holder.visible;
				// The first frame with kind 1 while not yet visible marks the holder visible. If
				// labelF is set, it also locks status scrolling and posts MainTask 1 two seconds
				// later. Nothing here resets visible, so later frames skip this block.
				if (!wasVisible) {
					int kindValue = frame.kind;
					if (kindValue == 1) {
						holder.visible = true;
						Object activityRef = holder.labelF;
						if (activityRef != null) {
							MainActivity activity = (MainActivity) activityRef;
							activity.setStatusScrollLocked(true);
							MainTask task = new MainTask(activity, 1);
							activity.handler.postDelayed(task, 2000L);
						}
					}
				}
			}
		}
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		AppBarLayout appBarLayout = (AppBarLayout) this.target;
		// AppBarLayout keeps the insets privately; only a laid-out view redraws for them.
		if (ViewCompat.isLaidOut(appBarLayout)) {
			// Drawing is enabled only when a status bar foreground is set and the top inset is positive.
			boolean drawTopInset = appBarLayout.getStatusBarForeground() != null && insets.getSystemWindowInsetTop() > 0;
			appBarLayout.setWillNotDraw(!drawTopInset);
			appBarLayout.requestLayout();
		}

		// The insets are returned unchanged, so this listener consumes none of them.
		return insets;
	}

	@Override
	public final String toString() {
		// Kind 16 renders its String target in angle brackets, for example "fade" gives "<fade>";
		// other kinds use Object.toString.
		int kindValue = this.kind;
		if (kindValue != 16) {
			return super.toString();
		} else {
			String transitionText = (String) this.target;
			StringBuilder builder = new StringBuilder("<");
			builder.append(transitionText);
			builder.append(">");
			return builder.toString();
		}
	}
}
