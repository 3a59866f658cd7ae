/*
 * Binds chat message records to recycled rows of a list, one row per MessageDetails. getView
 * inflates item_messages once per row, caches its views in a ViewHolder stored as the row tag, and
 * resets sizes and visibility. It then picks one rendering from the display type: event text, a
 * date separator, a load-older button, or a message bubble. Bubbles parse '#'-delimited fields out
 * of the message string for media, live pages and app cards, and resolve names through
 * DatabaseHelper. Binding also writes text, page count, status, cached bitmaps and flags back into
 * the records, so later binds of the same row see that state. User actions go to the owning
 * MessageFragment.
 */
package com.bralatix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MediaDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.ui.message.MessageFragment;
import com.bralatix.app.messaging.TextViewClickMovement;
import com.bralatix.app.util.ConnectionUtil;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ImageUtil;
import com.bralatix.app.util.SecurityUtil;
import com.bralatix.app.util.Util;

import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    /**
     * Used during binding to look up callers by number, to create a caller record, to read the
     * auto-download property and to remove expired messages.
     */
    DatabaseHelper databaseHelper;
    private Activity context;
    private MessageFragment messageFragment;
    /**
     * The same list object the caller passed in, not a copy, so the add methods change the
     * caller's list as well. May be null, in which case the adapter reports no rows.
     */
    private final List<MessageDetails> chatMessages;
    /**
     * Reference date handed to MessageDetails.getStrDate when a date-separator row (display type
     * 2) is drawn.
     */
    Date date = null;
    /**
     * Name put in front of event texts in one-to-one chats when the event was not sent by the
     * local user.
     */
    String callerName = null;
    Context ctx;

    public MessageAdapter(Activity context, MessageFragment messageFragment, List<MessageDetails> chatMessages, DatabaseHelper databaseHelper, Date date, String callerName ) {
        this.context = context;
        this.messageFragment = messageFragment;
        this.chatMessages = chatMessages;
        this.databaseHelper = databaseHelper;
        this.date = date;
        this.callerName = callerName;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return (chatMessages!=null)?chatMessages.size():0;
    }

    @Override
    public MessageDetails getItem(int position) {
        // Returns the live record, not a copy; getView changes its fields in place.
        return (chatMessages!=null)?chatMessages.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it belongs to whatever record sits there now. After older
        // messages are inserted ahead of the current ones, the same id points to a different
        // message.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View vi = convertView;
        try {
            final MessageDetails messages = getItem(position);

            // A fresh row is inflated only when there is no recycled view; its ViewHolder is
            // stored as the tag so later binds skip the findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.item_messages, null);

                holder = createViewHolder(vi);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // Undoes the size changes made by setDocLayout and setPicLayout for an earlier message
            // on this recycled row.
            setDefaultLayout(holder);
            // Long press on the row goes to the fragment's selection mode. If selectMessage
            // throws, the event is still reported as handled.
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        return messageFragment.selectMessage(position, messages);
                    } catch (Exception e) {
                        return true;
                    }
                }
            });

            // Any text starting with the invalid-message prefix is replaced with the standard
            // invalid-message text minus that prefix. The record is overwritten, so the check runs
            // once per message.
            if (messages.getMessage() != null && messages.getMessage().startsWith(Constant.INVALID_MESSAGE_BEG)) {
                messages.setMessage(Constant.INVALID_MESSAGE.replace(Constant.INVALID_MESSAGE_BEG, ""));
            }

            // While the fragment is in selection mode, links are not clickable, so a tap selects
            // the message instead of opening a link.
            if (messageFragment.isSelectedMode) {
                holder.txtMessage.setLinksClickable(false);
            } else {
                holder.txtMessage.setLinksClickable(true);
                holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
                holder.txtMessage.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(String linkText, TextViewClickMovement.LinkType linkType) {
                        if (linkType.toString().equals("WEB_URL")) {
                            String url = linkText.startsWith("http://") || linkText.startsWith("https://") ? linkText : "http://" + linkText;
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        } else if (linkType.toString().equals("NONE") && linkText.equals("Read more")) {
                            // Page N+1 is drawn before the count is raised from N to N+1, so the
                            // text and the stored count stay in step.
                            holder.txtMessage.setText(Html.fromHtml(SecurityUtil.pagination(SecurityUtil.decryptHTML(messages.getMessage()), messages.getPageCount() + 1)));
                            messages.setPageCount(messages.getPageCount() + 1);
                        }
                    }

                    @Override
                    public void onLongClick(String linkText) {
                        // A long press copies a non-empty link to the clipboard and confirms with
                        // a toast.
                        if (!"".equals(linkText)) {
                            Util.copyToClipboard(context, linkText);
                            Toast.makeText(context, "Link copied", Toast.LENGTH_LONG).show();
                        }
                    }
                }, ctx));
            }


        /* Generate the Message UI */
            holder.contentWithBG.setVisibility(View.GONE);
            // Every display type starts from these hidden states and turns on only what it uses,
            // because the row may have shown a different message type before.
            holder.loadButton.setVisibility(View.GONE);
            holder.contentBtn.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
            holder.forwardedLayout.setVisibility(View.GONE);
            holder.repliedLayout.setVisibility(View.GONE);
            holder.linkLayout.setVisibility(View.GONE);

            // Display type 4 is an event line shown in the date text row. Its text is rewritten
            // once into readable form, and isTransposed marks that this happened. Without the
            // flag, each rebind would add the "You " or sender prefix again.
            if (messages.getDisplayType() == 4) {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.contentBtn.setVisibility(View.VISIBLE);
                if (!messages.isTransposed() && !"You removed from the group".equals(messages.getMessage().trim())) {
                    // For joined notices starting with '#', the first 11 characters are read as
                    // one number and the text from index 12 up to the next space after index 13 as
                    // a second number. The first is swapped for a known caller's name and the
                    // second is removed from the text.
                    if (messages.getMessage() != null && messages.getMessage().endsWith(Constant.JOINED_IMS) && messages.getMessage().startsWith("#")) {
                        String strUnkJoinedNo = messages.getMessage().substring(0, 11);
                        String strJoinedNo = messages.getMessage().substring(12, messages.getMessage().indexOf(" ", 13));
                        CallerDetails unkJoinedCaller = databaseHelper.getCallerByPhoneNo(strUnkJoinedNo);
                        if (unkJoinedCaller != null) {
                            messages.setMessage(messages.getMessage().replace(strUnkJoinedNo, unkJoinedCaller.getCallerName()).replace(strJoinedNo + " ", ""));
                        } else {
                            // When the first number is unknown but the second is known, a new
                            // caller row is saved. It copies the second caller's details but uses
                            // the first number, id 0, sync action "A" and the IMS/Friend type, and
                            // its name then replaces the number in the text.
                            CallerDetails joinedCaller = databaseHelper.getCallerByPhoneNo(strJoinedNo);
                            if (joinedCaller != null) {
                                joinedCaller.setCallerType(Constant.IMS);
                                joinedCaller.setCallerSubType("Friend");
                                joinedCaller.setCallerPhoneNo(strUnkJoinedNo);
                                joinedCaller.setCallerId(0L);
                                joinedCaller.setCallerCountry("1");
                                joinedCaller.setSyncAction("A");
                                databaseHelper.createCaller(joinedCaller);
                                messages.setMessage(messages.getMessage().replace(strUnkJoinedNo, joinedCaller.getCallerName()).replace(strJoinedNo + " ", ""));
                            } else {
                                messages.setMessage(messages.getMessage().replace(strJoinedNo + " ", ""));
                            }
                        }
                    } else if (messages.getFromNo().equals(Util.getIMSNo())) {
                        messages.setMessage("You " + messages.getMessage());
                    } else if (!"Y".equals(messages.getIsGroupMessage())) {
                        messages.setMessage(callerName + " " + messages.getMessage());
                    } else if ("Y".equals(messages.getIsGroupMessage())) {
                        if (messages.getSentToGroupByName() != null) {
                            messages.setMessage(messages.getSentToGroupByName() + " " + messages.getMessage());
                        } else {
                            messages.setMessage(messages.getSentToGroupBy() + " " + messages.getMessage());
                        }
                    }
                    // Group events may mention a number, found as the first '#' from index 3 to
                    // the next space or to the end of the text. Only that first mentioned number
                    // is resolved: to "you" if it is the local number, to a caller name if one is
                    // stored, and left as it is otherwise.
                    if ("Y".equals(messages.getIsGroupMessage()) && messages.getMessage().indexOf("#", 3) != -1) {
                        String mentionedNo = null;
                        if (messages.getMessage().indexOf(" ", messages.getMessage().indexOf("#", 3)) != -1) {
                            mentionedNo = messages.getMessage().substring(messages.getMessage().indexOf("#", 3), messages.getMessage().indexOf(" ", messages.getMessage().indexOf("#", 3)));
                        } else {
                            mentionedNo = messages.getMessage().substring(messages.getMessage().indexOf("#", 3), messages.getMessage().length());
                        }
                        if (mentionedNo != null) {
                            if (mentionedNo.equals(Util.getIMSNo())) {
                                messages.setMessage(messages.getMessage().replace(mentionedNo, "you"));
                            } else {
                                CallerDetails mentionedCaller = databaseHelper.getCallerByPhoneNo(mentionedNo);
                                if (mentionedCaller != null) {
                                    messages.setMessage(messages.getMessage().replace(mentionedNo, mentionedCaller.getCallerName()));
                                }
                            }
                        }
                    }
                    messages.setTransposed(true);
                }
                holder.dateText.setText(messages.getMessage());
            } else if (messages.getDisplayType() == 2) {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.contentBtn.setVisibility(View.VISIBLE);
                holder.dateText.setText(messages.getStrDate(date));
            } else if (messages.getDisplayType() == 3) {
                holder.loadButton.setVisibility(View.VISIBLE);
                holder.contentBtn.setVisibility(View.VISIBLE);
                holder.loadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageFragment.loadOldMessage();
                    }
                });
            } else {
                // Any other display type is a message bubble.
                holder.contentWithBG.setVisibility(View.VISIBLE);

                setAlignment(holder, messages.isMe());

                // A deleted-message marker is replaced with a no-entry emoji and wording that
                // depends on whether the local number sent it. The record keeps the new text.
                if (messages.getMessage().equals(Constant.MESSAGE_DELETED_BY_ME)) {
                    if (messages.getFromNo().equals(Util.getIMSNo()))
                        messages.setMessage(Util.getEmijoByUnicode(0x1F6AB) + " You deleted this message");
                    else
                        messages.setMessage(Util.getEmijoByUnicode(0x1F6AB) + " This message was deleted");
                }
                holder.retryLayout.setVisibility(View.GONE);

                // In groups, incoming bubbles show the sender's name, or the raw sender field when
                // no name is known. The label color is taken from that text, so the same sender
                // always gets the same color.
                if ("Y".equals(messages.getIsGroupMessage()) && !messages.isMe()) {
                    if (messages.getSentToGroupByName() != null) {
                        holder.senderInfo.setText(messages.getSentToGroupByName());
                    } else {
                        holder.senderInfo.setText(messages.getSentToGroupBy());
                    }
                    holder.senderInfo.setTextColor(Color.parseColor(Util.getColorCode(holder.senderInfo.getText().toString())));
                    holder.senderInfo.setVisibility(View.VISIBLE);
                    holder.senderInfoSpace.setVisibility(View.VISIBLE);
                } else {
                    holder.senderInfoSpace.setVisibility(View.GONE);
                    holder.senderInfo.setVisibility(View.GONE);
                }

                // Header data comes from separate fields. A forwarded header only shows the
                // forwarded strip. A replied header is split on DIVIDER_REG: [2] is the quoted
                // sender's number, [3] the quoted text or media marker, [4] an optional URL-safe
                // Base64 thumbnail, and [5] the quoted message's server id. A missing field hides
                // the whole reply strip.
                if (messages.isHeader()) {
                    if (messages.getForwardMsg() != null && messages.getForwardMsg().startsWith(Constant.HEADER + Constant.DIVIDER + Constant.FORWARDED + Constant.DIVIDER)) {
                        holder.forwardedLayout.setVisibility(View.VISIBLE);
                    } else if (messages.getReplyMsg() != null && messages.getReplyMsg().startsWith(Constant.HEADER + Constant.DIVIDER + Constant.REPLIED + Constant.DIVIDER)) {
                        try {
                            String[] arrayReplyMsg = messages.getReplyMsg().split(Constant.DIVIDER_REG);
                            holder.repliedLayout.setVisibility(View.VISIBLE);
                            // The quoted sender is shown as "You", a contact name, or the bare
                            // number. The name and the side bar share one color derived from the
                            // shown text.
                            if (Util.getIMSNo().equals(arrayReplyMsg[2])) {
                                holder.repliedLayoutFrom.setText("You");
                            } else {
                                CallerDetails replyFromCaller = databaseHelper.getContactsListByNumber(arrayReplyMsg[2]);
                                if (replyFromCaller == null) {
                                    holder.repliedLayoutFrom.setText(arrayReplyMsg[2]);
                                } else {
                                    holder.repliedLayoutFrom.setText(replyFromCaller.getCallerName());
                                }
                            }
                            holder.repliedLayoutFrom.setTextColor(Color.parseColor(Util.getColorCode(holder.repliedLayoutFrom.getText().toString())));
                            holder.replySign.setBackgroundColor(Color.parseColor(Util.getColorCode(holder.repliedLayoutFrom.getText().toString())));

                            // A quoted media message is shown as an emoji and a word instead of
                            // its encoded payload. The same check order is used for the main
                            // message below.
                            if (arrayReplyMsg[3].startsWith(Constant.IMAGE_HASH)) {
                                holder.repliedLayoutText.setText(Util.getEmijoByUnicode(0x1F4F7) + " Image");
                            } else if (arrayReplyMsg[3].startsWith(Constant.VIDEO_HASH)) {
                                holder.repliedLayoutText.setText(Util.getEmijoByUnicode(0x1F3AC) + " Video");
                            } else if (arrayReplyMsg[3].startsWith(Constant.AUDIO_HASH)) {
                                holder.repliedLayoutText.setText(Util.getEmijoByUnicode(0x1F3A7) + " Audio");
                            } else if (arrayReplyMsg[3].startsWith(Constant.DOC_HASH)) {
                                holder.repliedLayoutText.setText(Util.getEmijoByUnicode(0x1F4DD) + " Doc");
                            } else if (arrayReplyMsg[3].trim().startsWith("LIVE#")) {
                                holder.repliedLayoutText.setText(Util.getEmijoByUnicode(0x231B) + " Live");
                            } else if (arrayReplyMsg[3].trim().startsWith("APP#")) {
                                holder.repliedLayoutText.setText(Util.getEmijoByUnicode(0x2699) + " App");
                            } else {
                                holder.repliedLayoutText.setText(arrayReplyMsg[3]);
                            }
                            // A thumbnail that fails to decode hides the reply image instead of
                            // failing the row.
                            if(arrayReplyMsg.length>4) {
                                try {
                                    byte[] imgDecodableString = Base64.decode(arrayReplyMsg[4], Base64.URL_SAFE);
                                    if(imgDecodableString!=null) {
                                        Bitmap bitmap  = BitmapFactory.decodeByteArray(imgDecodableString, 0, imgDecodableString.length);
                                        holder.replyImage.setImageBitmap(bitmap);
                                        holder.replyImage.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.replyImage.setVisibility(View.GONE);
                                    }
                                } catch (Exception ex) {
                                    holder.replyImage.setVisibility(View.GONE);
                                }
                            }
                            if(arrayReplyMsg.length>5) {
                                // Stored on the record so a tap on the reply strip can scroll to
                                // the quoted message.
                                messages.setReplyServerMessageId(arrayReplyMsg[5]);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            holder.repliedLayout.setVisibility(View.GONE);
                        }
                    }
                    // A link preview header uses the same split: [2] host, [3] and [4] text lines,
                    // [5] an optional Base64 image. With fewer than six fields the image is
                    // hidden.
                    if (messages.getLinkMsg() != null && messages.getLinkMsg().startsWith(Constant.HEADER + Constant.DIVIDER + Constant.LINK + Constant.DIVIDER)) {
                        try {
                            String[] arraylinkMsg = messages.getLinkMsg().split(Constant.DIVIDER_REG);
                            holder.linkLayout.setVisibility(View.VISIBLE);
                            holder.linkHost.setText(arraylinkMsg[2]);
                            holder.linkText.setText(arraylinkMsg[3]);
                            if(arraylinkMsg.length>4)
                                holder.linkText2.setText(arraylinkMsg[4]);
                            if(arraylinkMsg.length>5) {
                                try {
                                    byte[] imgDecodableString = Base64.decode(arraylinkMsg[5], Base64.URL_SAFE);
                                    if(imgDecodableString!=null) {
                                        Bitmap bitmap  = BitmapFactory.decodeByteArray(imgDecodableString, 0, imgDecodableString.length);
                                        holder.linkImage.setImageBitmap(bitmap);
                                        holder.linkImage.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.linkImage.setVisibility(View.GONE);
                                    }
                                }catch (Exception ex) {
                                    holder.linkImage.setVisibility(View.GONE);
                                }
                            } else {
                                holder.linkImage.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            holder.linkLayout.setVisibility(View.GONE);
                        }
                    }
                }
                // Media messages carry their data in '#'-separated fields: a path ending before
                // "#EXT", then "EXT=", "SIZE=", "MSG=" and optionally "THMB=" values, each ending
                // at the next '#', and the last field may hold a Base64 thumbnail. The retry icon
                // shows download for incoming messages and upload for outgoing ones.
                if (messages.getMessage().startsWith(Constant.IMAGE_HASH) || messages.getMessage().startsWith(Constant.VIDEO_HASH)
                        || messages.getMessage().startsWith(Constant.AUDIO_HASH) || messages.getMessage().startsWith(Constant.DOC_HASH)) {
                    setPicLayout(holder);
                    if (!messages.isMe())
                        holder.retryImage.setImageResource(R.drawable.download);
                    else
                        holder.retryImage.setImageResource(R.drawable.upload);

                    // Still-remote media (a bare media marker or a text ending in "DOWNLOAD")
                    // shows a thumbnail. Without "THMB=", everything after the first '#' is taken
                    // as the thumbnail. With "THMB=", only the text up to the next '#' is used.
                    if (messages.getMessage().equals(Constant.IMAGE_HASH) || messages.getMessage().equals(Constant.VIDEO_HASH) || messages.getMessage().endsWith("DOWNLOAD")) {
                        String imgSt = null;
                        if(messages.getMessage().indexOf("THMB=")==-1) {
                            imgSt = messages.getMessage().substring(messages.getMessage().indexOf("#") + 1);
                        } else
                            imgSt = messages.getMessage().substring(messages.getMessage().indexOf("THMB=")+5, messages.getMessage().indexOf("#", messages.getMessage().indexOf("THMB=")+5));
                        // These literal markers mean there is no picture, so a fixed audio,
                        // document or blank icon is shown. Audio and documents also get the
                        // compact 64dp layout.
                        if ("THUMB_NOT_FOUND".equals(imgSt) || "AUDIO_FILE".equals(imgSt) || "DOC_FILE".equals(imgSt)) {
                            if (messages.getMessage().startsWith(Constant.AUDIO_HASH)) {
                                holder.imageMessage.setImageResource(R.drawable.audio);
                                setDocLayout(holder);
                            } else if (messages.getMessage().startsWith(Constant.DOC_HASH)) {
                                holder.imageMessage.setImageResource(R.drawable.pdf);
                                setDocLayout(holder);
                            } else
                                holder.imageMessage.setImageResource(R.drawable.blank);
                        } else {
                            try {
                                byte[] imgDecodableString = Base64.decode(imgSt.trim().getBytes(), Base64.URL_SAFE);
                                if(imgDecodableString!=null) {
                                    Bitmap bitmap  = BitmapFactory.decodeByteArray(imgDecodableString,0, imgDecodableString.length);
                                    holder.imageMessage.setImageBitmap(bitmap);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // When auto-download is set to "true" and the device is online, the
                        // download starts at bind time. The extension is the text between "EXT="
                        // and the next '#', so "EXT=jpg#" gives "jpg". The status becomes "U" and
                        // the progress bar shows.
                        if("true".equals(databaseHelper.getPropertyValue(Constant.AUTO_DOWNLOAD_IMAGES)) && ConnectionUtil.isConnected(context)) {
                            Util.downloadPicVideoMessage(messages.getServerMessageId(),
                                    messages.getMessageId() + "",
                                    messages.getMessage().substring(messages.getMessage().indexOf("EXT=") + 4,
                                    messages.getMessage().indexOf("#",messages.getMessage().indexOf("EXT="))),
                                    messages.getMessage(), databaseHelper, this, context, holder.progressBar);
                            messages.setStatus("U");
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.retryLayout.setVisibility(View.GONE);
                        } else {
                            // Otherwise the retry control is shown unless a transfer is running.
                            // The size label is the text after "SIZE=" up to the next '#', so
                            // "SIZE=2 MB#" gives "2 MB". Without that field the label is blank.
                            if(!messages.isInProgress()) {
                                holder.retryLayout.setVisibility(View.VISIBLE);
                                holder.progressBar.setVisibility(View.GONE);
                                if(messages.getMessage().indexOf("SIZE=")!=-1) {
                                    holder.imageSize.setText(messages.getMessage().substring(messages.getMessage().indexOf("SIZE=") + 5,
                                            messages.getMessage().indexOf("#",messages.getMessage().indexOf("SIZE=")+1)));
                                } else {
                                    holder.imageSize.setText("");
                                }
                            }
                        }
                    } else {
                        try {
                            // Local media decodes its picture once and caches it on the record.
                            // Later binds skip the decode and use the cached bitmap.
                            if (messages.getMessageImage() == null) {
                                String messageExt = messages.getMessage().substring(messages.getMessage().indexOf("EXT=") + 4,
                                        messages.getMessage().indexOf("#",messages.getMessage().indexOf("EXT=")));
                                // For mp4 and 3gp the last '#' field is decoded as a thumbnail.
                                // Pictures larger than 300 pixels on both sides are cut to their
                                // top-left 300x300 corner: 640x480 becomes 300x300, while 200x800
                                // is kept as is.
                                if (messageExt.equals("mp4") || messageExt.equals("3gp")) {
                                    byte[] imgDecodableString = null;
                                    if (messages.getMessageImage() == null) {
                                        imgDecodableString = Base64.decode(messages.getMessage().substring(messages.getMessage().lastIndexOf("#") + 1).getBytes(), Base64.URL_SAFE);
                                        if (imgDecodableString != null) {
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(imgDecodableString, 0, imgDecodableString.length);
                                            if(bitmap!=null && (bitmap.getHeight()>300 && bitmap.getWidth()>300)) {
                                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, 300, 300);
                                            }
                                            messages.setMessageImage(bitmap);
                                        }
                                    }
                                    holder.imageMessage.setImageBitmap(messages.getMessageImage());
                                } else {
                                    // Images get the same decode and crop. The local file at the
                                    // path before "#EXT" is then decoded only to check that it
                                    // exists, and a toast reports a missing file. That bitmap is
                                    // not shown.
                                    if (messages.getMessage().startsWith(Constant.IMAGE_HASH)) {
                                        byte[] imgDecodableString = Base64.decode(messages.getMessage().substring(messages.getMessage().lastIndexOf("#") + 1).getBytes(), Base64.URL_SAFE);
                                        if (imgDecodableString != null) {
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(imgDecodableString, 0, imgDecodableString.length);
                                            if(bitmap!=null && (bitmap.getHeight()>300 && bitmap.getWidth()>300)) {
                                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, 300, 300);
                                            }
                                            messages.setMessageImage(bitmap);
                                            holder.imageMessage.setImageBitmap(messages.getMessageImage());
                                        }
                                        Bitmap bitmap = BitmapFactory.decodeFile(messages.getMessage().substring(messages.getMessage().indexOf("#") + 1, messages.getMessage().indexOf("#EXT")));
                                        if (bitmap == null) {
                                            Toast.makeText(context, "Unable to find the picture", Toast.LENGTH_LONG).show();
                                        }
                                    } else if (messages.getMessage().startsWith(Constant.AUDIO_HASH)) {
                                        holder.imageMessage.setImageResource(R.drawable.audio);
                                        setDocLayout(holder);
                                    } else if (messages.getMessage().startsWith(Constant.DOC_HASH)) {
                                        holder.imageMessage.setImageResource(R.drawable.pdf);
                                        setDocLayout(holder);
                                    }
                                }
                            } else {
                                holder.imageMessage.setImageBitmap(messages.getMessageImage());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        holder.progressBar.setVisibility(View.GONE);
                        holder.retryLayout.setVisibility(View.GONE);
                    }
                    // Every media type shows the caption found between "MSG=" and the next '#'.
                    // Incoming captions are decrypted with the sender's number first. An empty
                    // caption hides the text view.
                    holder.imageMessage.setVisibility(View.VISIBLE);
                    holder.imageCardBG.setVisibility(View.VISIBLE);
                    String strMSG = messages.getMessage().substring(messages.getMessage().indexOf("MSG=") + 4,
                            messages.getMessage().indexOf("#",messages.getMessage().indexOf("MSG=") + 4));
                    if(!messages.isMe()) {
                        strMSG = SecurityUtil.decryptV1Enc(strMSG,messages.getFromNo());
                    }
                    if("".equals(strMSG)) {
                        holder.txtMessage.setVisibility(View.GONE);
                    } else {
                        holder.txtMessage.setText(Html.fromHtml(SecurityUtil.pagination(SecurityUtil.decryptHTML(strMSG), 1)));
                        holder.txtMessage.setVisibility(View.VISIBLE);
                    }
                } else if(messages.getMessage().trim().startsWith("LIVE#")) {
                    // Live message fields: [1] reload interval, [3] page URL, [4] caption
                    String[] liveHash = messages.getMessage().trim().split("#");
                    holder.txtMessage.setText(Html.fromHtml(liveHash[4]));
                    holder.txtMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messages.getMessage().trim().startsWith("LIVE#")) {
                                messageFragment.openLivePreview(messages);
                            }
                        }
                    });
                    holder.liveView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messages.getMessage().trim().startsWith("LIVE#")) {
                                messageFragment.openLivePreview(messages);
                            }
                        }
                    });

                    holder.liveView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            messageFragment.openLivePreview(messages);
                            return true;
                        }
                    });
                    holder.txtMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    // For URLs that contain the configured host, the "VER" and "USR" placeholders
                    // are replaced with MD5 hashes of the app version and local number before
                    // loading.
                    if(liveHash[3]!=null && liveHash[3].indexOf("www.chatapp.example")!=-1)
                        holder.liveView.loadUrl(liveHash[3].replace("VER",Util.md5(Util.VERSION)).replace("USR", Util.md5(Util.getIMSNo())));
                    else
                        holder.liveView.loadUrl(liveHash[3]);
                    messageFragment.setLiveMessage(true);
                    // The reload value in field [1] goes to the fragment. If it is not an integer,
                    // 60 is used instead.
                    try {
                        int reloadTimer = Integer.valueOf(liveHash[1]);
                        messageFragment.setLiveMessageReload(reloadTimer);
                    } catch(Exception ex) {
                        messageFragment.setLiveMessageReload(60);
                    }

                    holder.imageMessage.setVisibility(View.GONE);
                    holder.imageCardBG.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.liveCardBG.setVisibility(View.VISIBLE);
                    holder.liveView.setVisibility(View.VISIBLE);
                    holder.appCardBackground.setVisibility(View.GONE);
                    setLiveLayout(holder);

                } else if(messages.getMessage().trim().startsWith("APP#")) {
                    setAppLayout(holder);
                    // App message fields: [4] heading
                    String[]applicationHash = messages.getMessage().trim().split("#");
                    holder.appHeading.setText(Html.fromHtml(applicationHash[4]));

                    holder.appHeading.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messages.getMessage().trim().startsWith("APP#")) {
                                messageFragment.openAppPreview(messages);
                            }
                        }
                    });
                    holder.appImageIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messages.getMessage().trim().startsWith("APP#")) {
                                messageFragment.openAppPreview(messages);
                            }
                        }
                    });
                    holder.appCardBackground.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messages.getMessage().trim().startsWith("APP#")) {
                                messageFragment.openAppPreview(messages);
                            }
                        }
                    });

                    holder.txtMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    messageFragment.setLiveMessage(false);

                    holder.appCardBackground.setVisibility(View.VISIBLE);
                    holder.imageMessage.setVisibility(View.GONE);
                    holder.imageCardBG.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.liveCardBG.setVisibility(View.GONE);
                    holder.liveView.setVisibility(View.GONE);
                    holder.imageMessage.setImageResource(R.drawable.app);
                    holder.txtMessage.setVisibility(View.GONE);

                } else {
                    // Plain text is decrypted, split into pages and drawn from page 1. The
                    // record's page count is reset to 1 to match, so a recycled row always starts
                    // at the first page.
                    holder.txtMessage.setText(Html.fromHtml(SecurityUtil.pagination(SecurityUtil.decryptHTML(messages.getMessage()), 1)));
                    messages.setPageCount(1);
                    holder.txtMessage.setVisibility(View.VISIBLE);
                    holder.imageMessage.setVisibility(View.GONE);
                    holder.imageCardBG.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.liveCardBG.setVisibility(View.GONE);
                    holder.liveView.setVisibility(View.GONE);
                    holder.appCardBackground.setVisibility(View.GONE);
                    holder.contentBackground.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                holder.txtInfo.setText(messages.getStrCreatedOn());
                // This status icon is looked up on each bind instead of being cached in the
                // holder.
                ImageView lineTwoStatus = (ImageView) vi.findViewById(R.id.lineTwoStatus);
                lineTwoStatus.setVisibility(View.VISIBLE);

                // Delivery state is shown only for message types "O" and "ON". Status "T" shows
                // retry and size and hides the icon. "U" hides the icon and may start an upload.
                // "N", "S", "D" and "R" select the initiated, sent, delivered and read icons.
                if("O".equals(messages.getMessageType()) || "ON".equals(messages.getMessageType())) {
                    lineTwoStatus.setImageResource(R.drawable.blank);
                    lineTwoStatus.setVisibility(View.VISIBLE);

                    if("T".equals(messages.getStatus())) {
                        if(!messages.isInProgress())
                            holder.retryLayout.setVisibility(View.VISIBLE);
                        if(messages.getMessage().indexOf("SIZE=")!=-1) {
                            holder.imageSize.setText(messages.getMessage().substring(messages.getMessage().indexOf("SIZE=") + 5,
                                    messages.getMessage().indexOf("#",messages.getMessage().indexOf("SIZE=")+1)));
                        } else {
                            holder.imageSize.setText("");
                        }
                        lineTwoStatus.setVisibility(View.GONE);
                    }
                    if ("U".equals(messages.getStatus())) {
                        // An upload starts only on the first bind after it is requested.
                        // isStartUpload is cleared and isInProgress set before uploadImage runs,
                        // so later rebinds only show progress or the retry control.
                        if((messages.getMessage().startsWith(Constant.IMAGE_HASH)
                                || messages.getMessage().startsWith(Constant.VIDEO_HASH)
                                || messages.getMessage().startsWith(Constant.AUDIO_HASH)
                                || messages.getMessage().startsWith(Constant.DOC_HASH))
                                && messages.isUploading() && ConnectionUtil.isConnected(context)) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            if (messages.isStartUpload()) {
                                messages.setStartUpload(false);
                                messages.setInProgress(true);
                                uploadImage(messages, holder.progressBar);
                            } else if(!messages.isInProgress()) {
                                holder.retryLayout.setVisibility(View.VISIBLE);
                                holder.imageSize.setText(messages.getMessage().substring(messages.getMessage().indexOf("SIZE=") + 5,
                                        messages.getMessage().indexOf("#",messages.getMessage().indexOf("SIZE=")+1)));
                            }
                        }

                        lineTwoStatus.setVisibility(View.GONE);
                    } else if ("N".equals(messages.getStatus())) {
                        lineTwoStatus.setImageResource(R.drawable.initiate);
                    } else if ("S".equals(messages.getStatus())) {
                        lineTwoStatus.setImageResource(R.drawable.sent);
                    } else if ("D".equals(messages.getStatus())) {
                        lineTwoStatus.setImageResource(R.drawable.delivered);
                    } else if ("R".equals(messages.getStatus())) {
                        lineTwoStatus.setImageResource(R.drawable.read);
                    }
                }
                // Priority 1 shows the protection badge.
                if (messages.getMessagePriority() == 1) {
                    holder.contProtect.setVisibility(View.VISIBLE);
                } else {
                    holder.contProtect.setVisibility(View.GONE);
                }
                // Disappearing messages subtract 10000000 from the stored duration and scale the
                // remainder in three ranges. For example, 10000005 leaves 5, which is in the
                // lowest range and becomes 5*60*24 = 7200. If the date difference from creation to
                // now (mode 3) is larger, the message is deleted from the database. The row is
                // still drawn on this bind.
                if (messages.getExpireDuration() > 0) {
                    holder.disAppear.setVisibility(View.VISIBLE);
                    int expDuration = messages.getExpireDuration()-10000000;
                    if(expDuration>99999) {
                        expDuration = expDuration/1000000;
                    } else if(expDuration>999) {
                        expDuration = expDuration/10000 * 60;
                    } else if(expDuration>0) {
                        expDuration = expDuration*60*24;
                    }
                    if(expDuration < Util.getDateDifference(messages.getMessageCreatedOn(), new Date(), 3)) {
                        databaseHelper.removeMessage(messages.getMessageId());
                    }
                } else {
                    holder.disAppear.setVisibility(View.GONE);
                }

                // A continuation bubble has no sender label, no top margin and the "_cont"
                // background. The first bubble of a run gets an 8-unit top margin and the full
                // background.
                if (messages.isCont()) {
                    holder.senderInfo.setVisibility(View.GONE);
                    holder.senderInfoSpace.setVisibility(View.GONE);
                    setMargin(holder, true);
                    if (messages.isMe()){
                        holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg_cont);
                    } else {
                        holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg_cont);
                    }
                } else {
                    setMargin(holder, false);
                    if (messages.isMe()) {
                        holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);
                    } else {
                        holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);
                    }
                }
                // A tap on the reply strip asks the fragment to select the quoted message by the
                // server id parsed from the reply header.
                holder.repliedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageFragment.selectItemByValue(messages.getReplyServerMessageId());
                        Log.i("reply messages ", "#" + messages.getReplyServerMessageId());
                    }
                });
                // Retry uploads outgoing media and downloads incoming media. It does this only
                // while connected. Offline, the tap leaves the row unchanged.
                holder.retryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(messages.isMe()) {
                            if(ConnectionUtil.isConnected(context)) {
                                holder.retryLayout.setVisibility(View.GONE);
                                holder.progressBar.setVisibility(View.VISIBLE);
                                messages.setInProgress(true);
                                uploadImage(messages, holder.progressBar);
                            }
                        } else {
                            if(ConnectionUtil.isConnected(context)) {
                                holder.retryLayout.setVisibility(View.GONE);
                                holder.progressBar.setVisibility(View.VISIBLE);
                                if(Util.DEBUG)
                                    Log.i("Read messages ", "#" + messages.getServerMessageId() + "#" +
                                            messages.getMessageId() + "#" + messages.getMessage().substring(messages.getMessage().indexOf("EXT=") + 4,
                                            messages.getMessage().indexOf("#",messages.getMessage().indexOf("EXT="))) + " " + messages.getMessage());
                                Util.downloadPicVideoMessage(messages.getServerMessageId(),
                                        messages.getMessageId() + "",
                                        messages.getMessage().substring(messages.getMessage().indexOf("EXT=") + 4,
                                                messages.getMessage().indexOf("#", messages.getMessage().indexOf("EXT="))),
                                        messages.getMessage(), databaseHelper, this, context, holder.progressBar);
                            }
                        }
                    }
                });
                // Media opens in the fragment's preview only after it has been downloaded, meaning
                // the text no longer ends in "DOWNLOAD".
                holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!messages.getMessage().endsWith("DOWNLOAD")) {
                            messageFragment.openMediaPreview(messages);
                        }
                    }
                });
            }
            return vi;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vi;
    }

    /**
     * Prepares an outgoing media message and hands it to the fragment for upload. The local path
     * is the text between the first '#' and "#EXT". The caption is taken from "#MSG=" to the next
     * '#', or "" if the field is missing. Video uses the Base64 thumbnail stored in the last
     * field. Other files are decoded from disk, and their thumbnail is a blurred 400x400 encoding
     * of that picture.
     */
    private void uploadImage(MessageDetails messages, ProgressBar progressBar) {
        if(Util.DEBUG)
            Log.i("send messages ", "#" + messages.getServerMessageId() + "#" + messages.getMessageId());
        Bitmap bitmapForUpload = null;
        String messagePic = messages.getMessage().substring(messages.getMessage().indexOf("#") + 1, messages.getMessage().indexOf("#EXT"));
        String caption = null;
        try {
            caption = messages.getMessage().substring(messages.getMessage().indexOf("#MSG=")+5,
                    messages.getMessage().indexOf("#",messages.getMessage().indexOf("#MSG=")+5));
        } catch (Exception ex) {
            ex.printStackTrace();
            caption = "";
        }
        byte [] encodeByte = null;
        String thumbalStr = null;
        if (messagePic!=null && (messagePic.endsWith(".mp4") || messagePic.endsWith(".3gp"))) {
            thumbalStr = messages.getMessage().substring(messages.getMessage().lastIndexOf("#") + 1);
            byte[] imgDecodableString = null;
            try {
                imgDecodableString = Base64.decode(thumbalStr.trim().getBytes(), Base64.URL_SAFE);
                if (imgDecodableString != null) {
                    bitmapForUpload = BitmapFactory.decodeByteArray(imgDecodableString, 0, imgDecodableString.length);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            bitmapForUpload = BitmapFactory.decodeFile(messagePic);
        }
        // Audio and documents have no picture; their file is read all the same.
        if(bitmapForUpload!=null || messages.getMessage().startsWith(Constant.AUDIO_HASH) || messages.getMessage().startsWith(Constant.DOC_HASH)) {
            MediaDetails mediaDetails = null;
            if (messagePic!=null && (messagePic.endsWith(".mp4") || messagePic.endsWith(".3gp"))) {
                mediaDetails = Util.getMediaDetails(context, bitmapForUpload, messagePic);
            } else {
                mediaDetails = Util.getMediaDetails(context, bitmapForUpload, messagePic, "");
                Bitmap bitmap = ImageUtil.blur(context, bitmapForUpload, 15f, 5);
                thumbalStr = ImageUtil.getEncodedThumbal(context, bitmap, messagePic, 400, 400, "");
            }

            // Nothing is sent unless getMediaDetails produced message text. The extension is the
            // lower-cased text after the path's last '.', so "/pics/IMG.JPG" gives "jpg".
            if(mediaDetails.getMessageText()!=null) {
                mediaDetails.setCaption(caption);
                encodeByte  = Base64.decode(mediaDetails.getMessageText().getBytes(), Base64.URL_SAFE);
                messageFragment.uploadImage(encodeByte, messages.getToNo(), mediaDetails.getMessageText(),
                        messages.getMessageId() + "", messagePic.toLowerCase()
                                .substring(messagePic.toLowerCase().lastIndexOf(".") + 1),
                        thumbalStr, mediaDetails.getActualImageKey(), mediaDetails.getPicturePath(), "", mediaDetails.getCaption(), progressBar);
            }
        }
    }

    /**
     * Fixes the caption width at 280dp for media bubbles, matching the image width.
     */
    public void setPicLayout(ViewHolder holder) {
        holder.txtMessage.setLayoutParams(new LinearLayout.LayoutParams((int) Util.pxFromDp(context, 280), LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Resets the sizes changed by setDocLayout: a 280dp square image, a centered retry card, and
     * wrap-content card and text. Every bind calls this first, so a recycled row never keeps a
     * document row's 64dp icon or 80dp height.
     */
    public void setDefaultLayout(ViewHolder holder) {
        holder.imageMessage.getLayoutParams().height = (int)Util.pxFromDp(context, 280);
        holder.imageMessage.getLayoutParams().width = (int)Util.pxFromDp(context, 280);
        holder.imageMessage.requestLayout();
        ((FrameLayout.LayoutParams)holder.retryCardBG.getLayoutParams()).gravity = Gravity.CENTER;
        holder.contentCardBG.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.txtMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Gives the live WebView a 280dp square and centers its card.
     */
    public void setLiveLayout(ViewHolder holder) {
        holder.liveView.getLayoutParams().height = (int) Util.pxFromDp(context, 280);
        holder.liveView.getLayoutParams().width = (int) Util.pxFromDp(context, 280);
        holder.liveView.requestLayout();
        ((FrameLayout.LayoutParams)holder.liveCardBG.getLayoutParams()).gravity = Gravity.CENTER;
        holder.contentCardBG.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.txtMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    public void setAppLayout(ViewHolder holder) {
    }

    /**
     * Compact document and audio layout: a 64dp icon at the top, and a content card 80dp tall that
     * keeps its current width. The retry card sits top-center.
     */
    public void setDocLayout(ViewHolder holder) {
        holder.imageMessage.getLayoutParams().height = (int) Util.pxFromDp(context, 64);
        holder.imageMessage.getLayoutParams().width = (int) Util.pxFromDp(context, 64);
        ((FrameLayout.LayoutParams)holder.imageMessage.getLayoutParams()).gravity = Gravity.TOP;
        holder.imageMessage.requestLayout();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.contentCardBG.getLayoutParams();
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(layoutParams.width, (int)Util.pxFromDp(context, 80));
        holder.contentCardBG.setLayoutParams(layoutParams1);
        ((FrameLayout.LayoutParams)holder.retryCardBG.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }


    /**
     * Adds to the shared backing list. As with any BaseAdapter, the list redraws only after
     * notifyDataSetChanged.
     */
    public void add(MessageDetails message) {
        chatMessages.add(message);
    }

    public void add(List<MessageDetails> chatHistory) {
        chatMessages.addAll(chatHistory);
    }

    /**
     * Called with the message's continuation flag. It puts a 30dp gap on the side away from the
     * bubble's alignment, which works out to 60 pixels at density 2.0. The top margin is 0 for
     * continuations and 8 otherwise. setAlignment must have set the gravity first, because this
     * reads it.
     */
    private void setMargin(ViewHolder holder, boolean isGroupMessage) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());

        int firstMargin=0;
        if(isGroupMessage) {
            firstMargin = 0;
        } else {
            firstMargin = 8;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
        if (layoutParams.gravity == Gravity.RIGHT) {
            layoutParams.setMargins(Math.round(px), firstMargin, 0, 0);
        } else {
            layoutParams.setMargins(0, firstMargin, Math.round(px), 0);
        }
        holder.contentWithBG.setLayoutParams(layoutParams);
    }

    /**
     * The local user's messages are aligned right on a light blue card. Others are aligned left on
     * white. The opposite alignment rule is cleared before the new one is added, so a recycled row
     * cannot keep both.
     */
    private void setAlignment(ViewHolder holder, boolean isMe) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());

        if (isMe) {
            holder.contentCardBG.setCardBackgroundColor(Color.parseColor("#e0f2fa"));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);

            LinearLayout.LayoutParams contentMsg = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            contentMsg.gravity = Gravity.LEFT;
            holder.txtMessage.setLayoutParams(contentMsg);

            LinearLayout.LayoutParams contentInfo = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            contentInfo.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(contentInfo);

        } else {
            holder.contentCardBG.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            holder.content.setLayoutParams(lp);

            LinearLayout.LayoutParams contentMsg = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            contentMsg.gravity = Gravity.LEFT;
            holder.txtMessage.setLayoutParams(contentMsg);

            LinearLayout.LayoutParams contentInfo = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            contentInfo.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(contentInfo);
        }
    }

    /**
     * Looks up each child view of the inflated row once. It also sets starting states: the reply,
     * forwarded, link and image parts are hidden, and the live WebView gets JavaScript and DOM
     * storage and no overscroll.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.forwardedLayout = (LinearLayout) v.findViewById(R.id.forwardContent);
        holder.repliedLayout = (LinearLayout) v.findViewById(R.id.repliedContent);
        holder.repliedLayout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.forwardedLayout.setVisibility(View.GONE);
        holder.repliedLayout.setVisibility(View.GONE);
        holder.replySign = (LinearLayout) v.findViewById(R.id.replySign);
        holder.repliedLayoutFrom = (TextView) v.findViewById(R.id.repliedLayoutFrom);
        holder.repliedLayoutText = (TextView) v.findViewById(R.id.repliedLayoutText);
        holder.replyImage = (ImageView)v.findViewById(R.id.replyImage);
        holder.linkLayout = (LinearLayout) v.findViewById(R.id.linkContent);
        holder.linkLayout.setVisibility(View.GONE);
        holder.replyImage.setVisibility(View.GONE);
        holder.linkImage = (ImageView)v.findViewById(R.id.linkImage);
        holder.linkText = (TextView) v.findViewById(R.id.linkText);
        holder.linkText2 = (TextView) v.findViewById(R.id.linkText2);
        holder.linkHost = (TextView) v.findViewById(R.id.linkHost);
        holder.linkImage.setVisibility(View.GONE);
        holder.imageCardBG = (CardView) v.findViewById(R.id.imageCardBackground);
        holder.retryCardBG = (CardView) v.findViewById(R.id.downloadCardBackground);
        holder.imageMessage= (ImageView)v.findViewById(R.id.imageMessage);
        holder.appCardBackground = (CardView) v.findViewById(R.id.appCardBackground);
        holder.appImageIcon= (ImageView)v.findViewById(R.id.appImageIcon);
        holder.appHeading = (TextView)v.findViewById(R.id.appHeading);
        holder.liveCardBG = (CardView) v.findViewById(R.id.liveCardBackground);
        holder.liveView = (WebView)v.findViewById(R.id.liveView);
        holder.liveView.getSettings().setJavaScriptEnabled(true);
        holder.liveView.getSettings().setDomStorageEnabled(true);
        holder.liveView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        holder.progressBar= (ProgressBar)v.findViewById(R.id.progressBar);
        holder.senderInfo= (TextView)v.findViewById(R.id.senderInfo);
        holder.senderInfoSpace = (Space) v.findViewById(R.id.senderInfoSpace);
        holder.contentBackground = (FrameLayout)v.findViewById(R.id.contentBackground);
        holder.content = (LinearLayout) v.findViewById(R.id.content);
        holder.contentWithBG= (LinearLayout) v.findViewById(R.id.contentWithBackground);
        holder.contentCardBG = (CardView) v.findViewById(R.id.contentCardBackground);
        holder.contentLayout= (LinearLayout) v.findViewById(R.id.contentLayout);
        holder.contentBtn = (CardView) v.findViewById(R.id.contentBtn);
        holder.loadButton = (Button) v.findViewById(R.id.loadButton);
        holder.dateText = (TextView) v.findViewById(R.id.dateText);

        holder.info = (LinearLayout) v.findViewById(R.id.info);
        holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        holder.retryLayout = (LinearLayout)v.findViewById(R.id.retryLayout);
        holder.imageSize = (TextView)v.findViewById(R.id.imageSize);
        holder.retryImage = (ImageView)v.findViewById(R.id.retryImage);
        holder.disAppear = (ImageView)v.findViewById(R.id.disAppear);
        holder.contProtect = (ImageView)v.findViewById(R.id.contProtect);
        return holder;
    }

    /**
     * Per-row cache of child views, stored as the row tag and reused each time the row is
     * recycled.
     */
    private class ViewHolder {
        public TextView txtMessage;
        public TextView txtInfo;
        public TextView dateText;
        public LinearLayout forwardedLayout;
        public LinearLayout repliedLayout;
        public LinearLayout replySign;
        public TextView repliedLayoutFrom;
        public TextView repliedLayoutText;
        public ImageView replyImage;
        public LinearLayout linkLayout;
        public ImageView linkImage;
        public TextView linkText;
        public TextView linkText2;
        public TextView linkHost;
        public LinearLayout contentWithBG;
        public CardView imageCardBG;
        public CardView retryCardBG;
        public ImageView imageMessage;

        public CardView appCardBackground;
        public ImageView appImageIcon;
        public TextView appHeading;

        public CardView liveCardBG;
        public WebView liveView;
        public ProgressBar progressBar;
        public TextView senderInfo;
        public Space senderInfoSpace;
        public LinearLayout content;
        public FrameLayout contentBackground;
        public LinearLayout contentLayout;
        public CardView contentCardBG;
        public LinearLayout info;
        public LinearLayout retryLayout;
        public TextView imageSize;

        public CardView contentBtn;
        public Button loadButton;
        public ImageView retryImage;
        public ImageView disAppear;
        public ImageView contProtect;
    }
}
