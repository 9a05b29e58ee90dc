/*
 * Turns status messages from the update process into changes on UpdateActivity: progress bar and
 * status text, dialogs, event-log entries, button states and leaving the activity. The progress
 * cases read the activity's progress field rather than the message, so the sender must store
 * progress before posting. Completion and leaving for the main screen both finish the activity,
 * while failure cases keep it open.
 */
package com.callebex.nprotect;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on the thread that creates it, and every case touches views, so it must be created on the
 * UI thread. Any msg.what other than the message codes below is ignored.
 */
final class UpdateHandler extends Handler {
	final UpdateActivity updateActivity;
	
	UpdateHandler(UpdateActivity updateActivity) {
		this.updateActivity = updateActivity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
		// Copies the progress value already stored on the activity into the bar; the message
		// itself carries no payload for this case.
		case UpdateActivity.messageProgressRefresh:
			// 진행률 갱신
			this.updateActivity.progressBar.setProgress(this.updateActivity.progress);
			
			break;
		case UpdateActivity.messageProgressStep:
			// 다운로드 중
			String downloading_msg = this.updateActivity.getResources().getString(R.string.update_downloading);
			// The text is the number, a percent sign and the localized suffix with no space
			// between them; for example, progress 42 gives "42%" followed by the downloading
			// string.
			this.updateActivity.contentText.setText(Integer.toString(this.updateActivity.progress) + "%" + downloading_msg);
			this.updateActivity.contentText.invalidate();
					
			break;
		case UpdateActivity.messageInstallStart:
			// 갱신완료
			String patch_done_msg = this.updateActivity.getResources().getString(R.string.update_normal_done);
			this.updateActivity.contentText.setText(patch_done_msg);
			this.updateActivity.contentText.invalidate();
			 
			// The completion time is logged with codes "0" and "15" before finish() is called, so
			// the entry is written while the activity is still running.
			String patch_end_time = ScanDates.currentTimestamp();
			this.updateActivity.writeEventLog("0", "15", patch_end_time);
			this.updateActivity.finish();
			
			break;
		case UpdateActivity.messageFailed:
			// 갱신 중지
			String canceling_msg = this.updateActivity.getResources().getString(R.string.update_has_stopped);
			this.updateActivity.contentText.setText(canceling_msg);
			this.updateActivity.contentText.invalidate();
			 
			// Stopping is logged with codes "0" and "8", but unlike the completion case the
			// activity stays open.
			String canceling_time = ScanDates.currentTimestamp();
			this.updateActivity.writeEventLog("0", "8", canceling_time);

			break;
		// This is the only case that calls showNoReplyDialog, and it runs after the status text
		// has been set.
		case UpdateActivity.messageDownloadError:
			// 응답 없음
			String no_reply_msg = this.updateActivity.getResources().getString(R.string.update_no_reply);
			this.updateActivity.contentText.setText(no_reply_msg);
			this.updateActivity.contentText.invalidate();
			 
			// 응답 없을 경우
			this.updateActivity.showNoReplyDialog();
			
			break;
		// Resets both buttons. Start goes back to its up image with startPressed cleared, and stop
		// shows the disabled image with stopEnabled set. From then on, the stop button's touch
		// listener consumes its touches.
		case UpdateActivity.messageFinished:
			// 다운로드 중지됨
			this.updateActivity.startPressed = false;
			this.updateActivity.startButton.setBackgroundResource(R.drawable.btn_nomal_up);

			this.updateActivity.stopEnabled = true;
			this.updateActivity.stopButton.setBackgroundResource(R.drawable.btn_nomal_disable);

			break;
		// Shows the same has-stopped text as the failure case, but passes it to showMessageDialog
		// with option_note and writes no log entry.
		case UpdateActivity.messageCheckFailed:
			// 갱신 중지 안내
			String has_stopped_msg = this.updateActivity.getResources().getString(R.string.update_has_stopped);
			this.updateActivity.contentText.setText(has_stopped_msg);
			this.updateActivity.contentText.invalidate();
			
			String optionNoteText = this.updateActivity.getResources().getString(R.string.option_note);
			this.updateActivity.showMessageDialog(optionNoteText, has_stopped_msg);
			
			break;
		// Shows the up-to-date text and passes it to showMessageDialog with option_note; no log
		// entry is written and the activity stays open.
		case UpdateActivity.messageUpToDate:
			// 최신 버전
			String recent_msg = this.updateActivity.getResources().getString(R.string.update_now_recent);
			this.updateActivity.contentText.setText(recent_msg);
			this.updateActivity.contentText.invalidate();

			String optionNote = this.updateActivity.getResources().getString(R.string.option_note);
			this.updateActivity.showMessageDialog(optionNote, recent_msg);
					
			break;
		// Starts a new AndroidInca and then finishes this activity. System.gc only requests a
		// collection, which the runtime may ignore.
		case UpdateActivity.messageUpdateRequired:
			// 메인 액티비티로 이동
			Intent mainIntent = new Intent(this.updateActivity, AndroidInca.class);
			this.updateActivity.startActivity(mainIntent);
			System.gc();
			this.updateActivity.finish();
			
			break;
		// Same pattern as the up-to-date case: set the status text, then call showMessageDialog
		// with option_note and the external-storage message.
		case UpdateActivity.messageNoExternalStorage:
			// 외부 저장소 필요
			String requiring_external_storage_msg = this.updateActivity.getResources().getString(R.string.update_need_external_storage);
			this.updateActivity.contentText.setText(requiring_external_storage_msg);
			this.updateActivity.contentText.invalidate();

			String requiring_external_storage_msg_note = this.updateActivity.getResources().getString(R.string.option_note);
			this.updateActivity.showMessageDialog(requiring_external_storage_msg_note, requiring_external_storage_msg);
			
			break;
		// Same pattern again, this time with the no-network message; nothing is logged and the
		// activity stays open.
		case UpdateActivity.messageNoNetwork:
			// 네트워크 연결 필요
			String requiring_network_msg = this.updateActivity.getResources().getString(R.string.update_no_network);
			this.updateActivity.contentText.setText(requiring_network_msg);
			this.updateActivity.contentText.invalidate();
						
			String requiring_network_msg_note = this.updateActivity.getResources().getString(R.string.option_note);
			this.updateActivity.showMessageDialog(requiring_network_msg_note, requiring_network_msg);
			
			break;
		default:
		}
	}
}
