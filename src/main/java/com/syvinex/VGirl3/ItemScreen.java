/*
 * Runs one list screen of the game's phone and computer menus, with behaviour and drawing chosen
 * by comparing the screen name against fixed strings such as "Email Box", "Calendar", "Locker",
 * "Gallery", "Arcade", "Computer 1", "Phone 3", "Phone SMS", "Computer Email" and "Game List". The
 * constructor reads how many entries to expect. onMessageReceived collects AssetLoader entries
 * until that count arrives and then shows the screen. load turns the entries into row labels,
 * icons and images. Key and command handlers send the selected entry, or a request built here,
 * through RequestDispatcher. onIncomingRequest stores an opened message, which paint overlays in a
 * scrolling panel. Entries are records read field by field and reset after each read, so the next
 * reader starts again at the first field.
 */
package com.syvinex.VGirl3;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import com.al.VGirl3.GameCanvas;
import com.al.engine.ListScreen;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BitmapFont;
import com.al.engine.core.RequestListener;
import com.al.engine.core.ResourceFile;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemScreen extends ListScreen implements RequestListener {

    /**
     * AssetLoader records received for this screen, in arrival order. The row index in the list is
     * the index into this vector, so getSelectedIndex picks the entry to send or replace.
     */
    private Vector items = new Vector();
    /**
     * Shared header and caption texts. This class reads indexes 0 to 6: 0 is the mail list header,
     * 1 the default header, 2 the calendar header, 3 the invitation dialog title, and 4, 5 and 6
     * the three heading lines of an opened message.
     */
    public static String[] labels = new String[7];
    /**
     * Placeholder that formatTimeLabel replaces with a time computed timeWindow before the entry's
     * timestamp.
     */
    private static final String driveTimeLabel = GameCanvas.toDisplayText("(drive time)");
    private static final String dateTimeLabel = GameCanvas.toDisplayText("(date time)");
    /**
     * Amount subtracted from an entry timestamp before formatting the drive time; the result is
     * clamped at 0.
     */
    private static final int timeWindow = 120;
    /**
     * Invitation texts indexed as [selectedGirl - 1][invitation index]. loadStrings fills all 15
     * and appends messageSuffix to each.
     */
    public String[][] inviteMessages = new String[3][5];
    /**
     * Lock captions indexed by an itemStates value: 0 for an "Empty" entry, 1 otherwise.
     */
    public String[] lockLabels = new String[2];
    public String introText;
    /**
     * Dialogue captions picked by screen: 0 for Email Box, 1 for any "SMS Box" screen, 2 for
     * Calendar and 3 for Game List.
     */
    public String[] dialogueMessages = new String[4];
    /**
     * List width and height used for every screen that is not drawn by drawDialogue.
     */
    private final int[] defaultPanelSize = {160, 160};
    private final int columnCount = 3;
    /**
     * Mail row text limits in pixels: a sender is trimmed below index 0, content is trimmed below
     * index 2, and the sender is then padded with spaces past index 1 so that content starts in a
     * common column.
     */
    private final int[] rowWidths = new int[]{40, 55, 90};
    /**
     * Calendar rows are trimmed until narrower than this many pixels.
     */
    private final int maxTextWidth = 163;
    /**
     * Width and height of the centred panel that shows an opened message.
     */
    private final int[] panelSize = new int[]{170, 150};
    private final String[] lockImagePaths = new String[]{"/lockhead.png", "/lockbody.png"};
    /**
     * Lock layout: the head image position, and at index 1 of each offset array the vertical step
     * between rows, to which itemGap is added once per row.
     */
    private final int[] lockHeadPos = new int[]{17, 36};
    private final int[] lockRowOffset = new int[]{0, 34};
    private final int[] lockBodyPos = new int[]{20, 24};
    private final int[] lockBodyShift = new int[]{7, 34};
    private final int[] lockBoxPos = new int[]{27, 30};
    private final int[] lockBoxSize = new int[]{143, 22};
    private final int[] lockBoxStep = new int[]{0, 34};
    /**
     * Row box colours: index 0 fills the selected row, index 1 fills the other rows, and index 2
     * is the outline.
     */
    private final int[] boxColors = new int[]{0x61A4, 0x83CBFD, 0xCCCCCC};
    private final int[] slotPos = new int[]{9, 24};
    private final int[] slotStep = new int[]{0, 34};
    private final int[] slotSize = new int[]{34, 34};
    /**
     * Slot circle colours: index 0 is the fill and index 1 the outline.
     */
    private final int[] slotArcColors = new int[]{0xF0F0F0, 0, 0xFFBCBC};
    private final int[] slotLabelPos = new int[]{99, 30};
    private final int[] slotLabelOffset = new int[]{0, 11};
    private final String[] galleryImagePaths = new String[]{"/gallery_lock.png", "/gallery_unlock.png"};
    /**
     * Pixel sizes of the locked and unlocked gallery images, indexed by itemStates, used to centre
     * each image inside the 34 by 34 slot.
     */
    private final int[][] galleryImageSizes = new int[][]{{24, 26}, {42, 26}};
    private final String[] arcadeImagePaths = new String[]{"/arcade_lock.png", "/arcade_unlock.png"};
    private final int[][] arcadeImageSizes = new int[][]{{32, 32}, {32, 32}};
    private final int[] dialogueBoxPos = new int[]{4, 22};
    private final int[] dialogueBoxPad = new int[]{6, 4};
    /**
     * Heading box colours used by drawDialogue: index 0 is the outer frame, 1 the inner frame, 2
     * the fill, and 3 and 4 the two lines that run to the right edge.
     */
    private final int[] dialogueColors = new int[]{0, 0xCDF0FF, 0x2477A4, 0xF0F8FF, 0x1E5DB2};
    private final int[] dialoguePos = new int[]{4, 43};
    private final int[] dialogueSize = new int[]{166, 97};
    private final int[] dialogueFillColors = new int[]{0, 0xFFFFFF, 0x9CB7D8};
    /**
     * Width and height of a dialogue row. The height is also the row height set on the list for
     * mail-like and inbox screens.
     */
    private final int[] rowSize = new int[]{164, 16};
    /**
     * Row height used to size the dialogue list to five rows. load sets it to 20 when a mail row
     * is read and to 15 for Game List and Calendar.
     */
    private int rowHeightOffset = 17;
    /**
     * Position and size of the box under the dialogue list, which holds the avatar image and the
     * caption lines.
     */
    private final int[] dropdownPos = new int[]{4, 142};
    private final int[] dropdownSize = new int[]{100, 38};
    private final int[] scrollColors = new int[]{0, 0xFFFFFF, 0x968F88, 0xB1B0B0};
    private final int[] scrollArrowPos = new int[]{100, 10};
    private final int[] scrollArrowSize = new int[]{6, 6};
    private final int[] sendButtonPos = new int[]{135, 142};
    /**
     * Mail header images, indexed by selectedGirl - 1, so selectedGirl is expected to be 1 to 3.
     */
    private final String[] emailHeaderPaths = new String[]{"/emailHeader_176x220_arielle.png", "/emailHeader_176x220_bree.png", "/emailHeader_176x220_chloe.png"};
    private final int[] avatarPos = new int[]{25, 158};
    /**
     * Icons for the email, calendar, invitation and inbox entries, in that order.
     */
    private final String[] mailImagePaths = new String[]{"/email.png", "/calender.png", "/email_invitation.png", "/email_inbox.png"};
    private final int[] dialogueTextPos = new int[]{45, 152};
    private final int textLineGap = 10;
    /**
     * Inbox frame images loaded into images[0..3]. drawInboxList draws images[3] behind the
     * selected row and images[2] behind the others.
     */
    private final String[] computerImagePaths = new String[]{"/column.png", "/row.png", "/blue_box.png", "/green_box.png"};
    private final String phoneImagePath = "/phone.png";
    /**
     * Inbox layout: each row sits listRowStep pixels below the one above, and its icon and text
     * are centred vertically within listRowHeight.
     */
    private final int[] headerIconPos = new int[]{10, 24};
    private final int[] listIconPos = new int[]{22, 40};
    private final int[] listHeaderPos = new int[]{46, 26};
    private final int listRowHeight = 35;
    private final int listRowStep = 40;
    private final int[] listHeaderRect = new int[]{0, 165};
    private final int listHeaderHeight = 21;
    private final int[] listHeaderColors = new int[]{0, 0x999999};
    private final int listLimit = 5;
    private final int listTextX = 90;
    private final String[] smsImagePaths = new String[]{"/SMS.png", "/sms_createMessage.png", "/sms_inbox.png", "/sms_outbox.png"};
    /**
     * Number of rows drawn by drawInboxList, and the length of unreadFlags. It is the entry count
     * on Computer 1 and 2 on the other inbox screens.
     */
    private int itemCount;

    /**
     * Entry count read in the constructor. Arrival of the entry that brings the list to exactly
     * this size shows the screen.
     */
    private int expectedCount = 0;

    /**
     * Title drawn in the first row of the dialogue list.
     */
    private String headerTitle;
    /**
     * The opened message. While this is non-null the body panel is drawn over the list, and keys
     * scroll it or close it.
     */
    private AssetLoader currentRequest;
    /**
     * Message content wrapped to the panel width, one entry per drawn line.
     */
    private String[] messageLines;
    /**
     * Index of the first visible message line. It is moved by handleKey and stepped back by
     * drawMessageBody, which is why it is volatile.
     */
    private volatile int messageScroll;
    /**
     * Number of message lines that fit in the panel. It is computed during paint and used by
     * handleKey to stop scrolling down.
     */
    private volatile int messageMaxScroll;
    /**
     * Progress through load, from 10 to 100, reported by getLoadingPercent.
     */
    private int loadingPercent;
    /**
     * Request sent on command -7 when no status update is owed.
     */
    private AssetLoader pendingRequest;
    /**
     * Images used by the current screen. Their count and meaning depend on the branch that load
     * takes.
     */
    private Image[] images;
    /**
     * Per-entry state for Locker, Arcade and Gallery: 0 for an "Empty" entry and 1 otherwise. It
     * picks both the image and the lock caption.
     */
    private int[] itemStates;
    private final int spareA = 0;
    private final int spareB = 0;
    private final int spareC = 0;
    private final int spareD = 0;
    /**
     * Messages first opened unread while this screen was shown. handleCommand reports their ids in
     * a status update request.
     */
    private Vector sentRequests = new Vector();
    /**
     * True while the invitation dialog is up. The next -7 command sends the selected entry and
     * clears it.
     */
    private boolean generateEmailPending;
    /**
     * True while a busy or locked notice is up. Any key other than up and down clears it.
     */
    private boolean generatePending;
    private Image notifyIcon;
    /**
     * Which inbox rows show the blinking notice icon. The row index matches the drawn row.
     */
    private boolean[] unreadFlags;
    /**
     * Blink phase. drawInboxList advances it once for each unread row it draws and shows the icon
     * for the first half of blinkPeriod. With a period of 6, values 0 to 2 show the icon and 3 to
     * 5 hide it.
     */
    private int blinkCounter = 0;
    private int blinkPeriod = 6;

    /**
     * Extra vertical pixels added per row on the Locker, Gallery and Arcade screens. load sets it
     * to 2, or to -2 when the screen is shorter than 220.
     */
    private int itemGap = 0;

    /**
     * Skips the first string of countSource and parses the second as the expected entry count. Any
     * read or parse failure leaves the count at 0. The screen starts unloaded, and entries are
     * then delivered through onMessageReceived.
     */
    public ItemScreen(AssetLoader countSource, String name, AssetLoader pendingRequest) {
        setScreenName(name);
        this.pendingRequest = pendingRequest;
        try {
            countSource.readString();
            this.expectedCount = Integer.parseInt(countSource.readString());
        } catch (Exception ex) {

        }
        setLoaded(false);
    }

    public int getExpectedCount() {
        return expectedCount;
    }

    /**
     * Loaded and updated records both take the same path as a received message.
     */
    protected void onRecordLoaded(AssetLoader data) {
        onMessageReceived(data);
    }

    protected void onRecordUpdated(AssetLoader data) {
        onMessageReceived(data);
    }

    public void onMessageReceived(AssetLoader message) {
        // A record typed with this screen's own name signals a refresh rather than a new entry.
        // Every stored entry is rewound, the screen is reactivated, and the open popups are
        // replaced by the standard one.
        if (message.getType().equals(getScreenName())) {
            for (int i = 0; i < items.size(); i++) {
                ((AssetLoader) items.elementAt(i)).reset();
            }
            setReady(true);
            setActive(true);
            getCanvas().closePopups();
            getCanvas().showPopup(GameCanvas.popupTitle, GameCanvas.popupText);
        } else {
            // Any other record is appended. Only the arrival that makes the size equal
            // expectedCount shows the screen; with expectedCount 3, the third entry triggers
            // showScreen, and later ones do not.
            items.addElement(message);
            if (this.items.size() == this.expectedCount) {
                setReady(true);
                setActive(true);
                getCanvas().showScreen(getScreenName());
            }
        }
    }

    private void loadStrings() {
        // Reads the invitation texts from the "-blink" section and the lock and dialogue captions
        // from the "-label" section, closing each before the next is opened. An open failure is
        // printed and loading goes on.
        ResourceFile r = getCanvas().getMidlet().getResources();
        String endMark = GameCanvas.messageSuffix;
        try {
            r.open("-blink");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.inviteMessages[0][0] = r.getString("INVITATION_MESSAGE[0][0]") + endMark;
        this.inviteMessages[0][1] = r.getString("INVITATION_MESSAGE[0][1]") + endMark;
        this.inviteMessages[0][2] = r.getString("INVITATION_MESSAGE[0][2]") + endMark;
        this.inviteMessages[0][3] = r.getString("INVITATION_MESSAGE[0][3]") + endMark;
        this.inviteMessages[0][4] = r.getString("INVITATION_MESSAGE[0][4]") + endMark;
        this.inviteMessages[1][0] = r.getString("INVITATION_MESSAGE[1][0]") + endMark;
        this.inviteMessages[1][1] = r.getString("INVITATION_MESSAGE[1][1]") + endMark;
        this.inviteMessages[1][2] = r.getString("INVITATION_MESSAGE[1][2]") + endMark;
        this.inviteMessages[1][3] = r.getString("INVITATION_MESSAGE[1][3]") + endMark;
        this.inviteMessages[1][4] = r.getString("INVITATION_MESSAGE[1][4]") + endMark;
        this.inviteMessages[2][0] = r.getString("INVITATION_MESSAGE[2][0]") + endMark;
        this.inviteMessages[2][1] = r.getString("INVITATION_MESSAGE[2][1]") + endMark;
        this.inviteMessages[2][2] = r.getString("INVITATION_MESSAGE[2][2]") + endMark;
        this.inviteMessages[2][3] = r.getString("INVITATION_MESSAGE[2][3]") + endMark;
        this.inviteMessages[2][4] = r.getString("INVITATION_MESSAGE[2][4]") + endMark;
        r.close();
        try {
            r.open("-label");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.lockLabels[0] = r.getString("LOCK_STRING[0]");
        this.lockLabels[1] = r.getString("LOCK_STRING[1]");
        this.introText = r.getString("DIALOGUE_INTRO");
        this.dialogueMessages[0] = r.getString("DIALOGUE_MESSAGE[0]");
        this.dialogueMessages[1] = r.getString("DIALOGUE_MESSAGE[1]");
        this.dialogueMessages[2] = r.getString("DIALOGUE_MESSAGE[2]");
        this.dialogueMessages[3] = r.getString("DIALOGUE_MESSAGE[3]");
        r.close();
    }

    /**
     * Rebuilds the labels, icons, images and list geometry from the stored entries. It is called
     * again by onRequestAction when an opened message is closed, so each pass must leave every
     * entry reset.
     */
    public void load() {
        // Strings are loaded first because the branches below and the drawing methods index
        // lockLabels, dialogueMessages and introText.
        this.loadStrings();
        this.loadingPercent = 10;
        super.load();
        itemGap = 2;
        // A screen of 220 pixels or more keeps a gap of 2. A shorter one, such as 208, gives 220 -
        // 208 = 12 > 0 and a gap of -2, so the rows pack closer.
        if (220 - getHeight() > 0) {
            itemGap = -2;
        }
        this.loadingPercent = 20;
        BitmapFont font = GameCanvas.getFont();
        String[] labelStrings = null;
        Image[] rowIcons = null;
        // With no entries, a single blank label keeps the list non-empty; rowIcons stays null in
        // that case.
        if (this.items.size() > 0) {
            labelStrings = new String[this.items.size()];
            rowIcons = new Image[this.items.size()];
        } else {
            labelStrings = new String[1];
            labelStrings[0] = " ";
        }
        this.loadingPercent = 30;
        // Mail-like screens read every entry as an id, a read flag, a sender, a timestamp and
        // content; onIncomingRequest writes the same layout back.
        if (this.getScreenName().equals("Email Box") || this.getScreenName().equals("SMS Box Inbox") || this.getScreenName().equals("SMS Box Outbox") || this.getScreenName().equals("Calendar")) {
            Image unreadRow = null;
            Image readRow = null;
            this.images = new Image[2];
            this.headerTitle = labels[0];
            // Picks mailImagePaths[0], the email icon, for mail and SMS lists, and [1], the
            // calendar icon, for Calendar. Only non-calendar lists get read and unread row icons.
            int iconIndex = 0;
            if (this.getScreenName().equals("Calendar")) {
                iconIndex = 1;
                this.headerTitle = labels[2];
            } else {
                try {
                    unreadRow = Image.createImage("/unreadMail.png");
                    readRow = Image.createImage("/readMail.png");
                } catch (Exception ex) {

                }
            }
            try {
                // The header image depends on the selected girl, so selectedGirl must be 1 to 3 or
                // the lookup throws and is swallowed.
                this.images[0] = Image.createImage(this.emailHeaderPaths[GameCanvas.selectedGirl - 1]);
                this.images[1] = Image.createImage(this.mailImagePaths[iconIndex]);
            } catch (Exception ex) {

            }
            for (int row = 0; row < this.items.size(); ++row) {
                ((AssetLoader) this.items.elementAt(row)).readInt();
                boolean read = ((AssetLoader) this.items.elementAt(row)).readBoolean();
                String sender = ((AssetLoader) this.items.elementAt(row)).readString();
                long date = ((AssetLoader) this.items.elementAt(row)).readLong();
                String dateString = ((GameCanvas) this.getCanvas()).formatTime(date);
                String content = ((AssetLoader) this.items.elementAt(row)).readString();
                if (this.getScreenName().equals("Calendar")) {
                    // A calendar row is a space, the formatted date, five spaces and the content
                    // with its time placeholders filled. Two characters come off the end until the
                    // whole row is narrower than 163 pixels.
                    String dateStr = this.formatTimeLabel(content, date);
                    labelStrings[row] = " " + dateString + "     " + dateStr;
                    while (font.stringWidth(labelStrings[row]) >= maxTextWidth) {
                        labelStrings[row] = labelStrings[row].substring(0, labelStrings[row].length() - 2);
                    }
                } else {
                    // Sender and content are cut two characters at a time, the sender below 40
                    // pixels and the content below 90. The sender is then padded past 55 pixels,
                    // so a 60-pixel sender is first cut under 40 and then padded back to just over
                    // 55.
                    while (font.stringWidth(sender) >= this.rowWidths[0]) {
                        sender = sender.substring(0, sender.length() - 2);
                    }

                    while (font.stringWidth(content) >= this.rowWidths[2]) {
                        content = content.substring(0, content.length() - 2);
                    }

                    while (font.stringWidth(sender) <= this.rowWidths[1]) {
                        sender = sender + " ";
                    }

                    labelStrings[row] = sender + content;
                    // Read rows use the read icon and raise the dialogue row height to 20, and
                    // unread rows use the unread icon. The icons stay null if their images failed
                    // to load.
                    if (read) {
                        rowIcons[row] = readRow;
                        this.rowHeightOffset = 20;
                    } else {
                        rowIcons[row] = unreadRow;
                    }
                }

                ((AssetLoader) this.items.elementAt(row)).reset();
            }

            // Recomputes the shared unread flags from the freshly read entries.
            this.updateStatusFlags();
        } else if (this.getScreenName().equals("Locker") || this.getScreenName().equals("Arcade") || this.getScreenName().equals("Gallery")) {
            // Locker, Gallery and Arcade keep images[0] for the locked look and images[1] for the
            // unlocked one. Their rows get blank labels, and drawLockers draws the captions.
            this.itemStates = new int[this.items.size()];
            this.images = new Image[2];

            try {
                if (this.getScreenName().equals("Locker")) {
                    this.images[0] = Image.createImage(this.lockImagePaths[0]);
                    this.images[1] = Image.createImage(this.lockImagePaths[1]);
                } else if (this.getScreenName().equals("Gallery")) {
                    this.images[0] = Image.createImage(this.galleryImagePaths[0]);
                    this.images[1] = Image.createImage(this.galleryImagePaths[1]);
                    // Shows the gallery hint dialog while the flag is set. handleKey clears the
                    // flag on the next key, and handleCommand is ignored until then.
                    if (GameCanvas.galleryHintPending) {
                        ((GameCanvas) getCanvas()).showDialog(GameCanvas.galleryHintTitle, GameCanvas.galleryHintText);
                    }
                } else if (this.getScreenName().equals("Arcade")) {
                    this.images[0] = Image.createImage(this.arcadeImagePaths[0]);
                    this.images[1] = Image.createImage(this.arcadeImagePaths[1]);
                }
            } catch (Exception ex) {

            }

            for (int owned = 0; owned < this.items.size(); ++owned) {
                if (((AssetLoader) this.items.elementAt(owned)).getType().equals("Empty")) {
                    this.itemStates[owned] = 0;
                } else {
                    this.itemStates[owned] = 1;
                }

                labelStrings[owned] = " ";
            }
        } else if (this.getScreenName().equals("Computer 1")) {
            // images[0..3] are the inbox frame and images[4..7] the row icons. drawInboxList draws
            // images[i + 4] for row i, so at most four rows have an icon here.
            this.images = new Image[8];
            try {
                this.images[0] = Image.createImage(this.computerImagePaths[0]);
                this.images[1] = Image.createImage(this.computerImagePaths[1]);
                this.images[2] = Image.createImage(this.computerImagePaths[2]);
                this.images[3] = Image.createImage(this.computerImagePaths[3]);
                this.images[4] = Image.createImage(this.mailImagePaths[0]);
                this.images[5] = Image.createImage(this.mailImagePaths[1]);
                this.images[6] = Image.createImage(this.arcadeImagePaths[1]);
                this.images[7] = Image.createImage(this.galleryImagePaths[0]);
            } catch (Exception ex) {

            }

            // Computer 1 draws one row per entry, and each label is the entry's first string.
            this.itemCount = this.items.size();
            for (int i = 0; i < this.itemCount; ++i) {
                labelStrings[i] = ((AssetLoader) this.items.elementAt(i)).readString();
                ((AssetLoader) this.items.elementAt(i)).reset();
            }
        } else if (this.getScreenName().equals("Phone 3")) {
            this.images = new Image[6];
            try {
                this.images[0] = Image.createImage(this.computerImagePaths[0]);
                this.images[1] = Image.createImage(this.computerImagePaths[1]);
                this.images[2] = Image.createImage(this.computerImagePaths[2]);
                this.images[3] = Image.createImage(this.computerImagePaths[3]);
                this.images[4] = Image.createImage(this.phoneImagePath);
                this.images[5] = Image.createImage(this.smsImagePaths[0]);
            } catch (Exception ex) {

            }
            for (int i = 0; i < this.items.size(); ++i) {
                labelStrings[i] = ((AssetLoader) this.items.elementAt(i)).readString();
                ((AssetLoader) this.items.elementAt(i)).reset();
            }

            // Phone 3 draws only two rows, with images[4] and images[5] as their icons, whatever
            // the entry count.
            this.itemCount = 2;
        } else if (this.getScreenName().equals("Phone SMS")) {
            this.images = new Image[7];
            try {
                this.images[0] = Image.createImage(this.computerImagePaths[0]);
                this.images[1] = Image.createImage(this.computerImagePaths[1]);
                this.images[2] = Image.createImage(this.computerImagePaths[2]);
                this.images[3] = Image.createImage(this.computerImagePaths[3]);
                this.images[4] = Image.createImage(this.smsImagePaths[0]);
                this.images[5] = Image.createImage(this.smsImagePaths[1]);
                this.images[6] = Image.createImage(this.smsImagePaths[2]);
            } catch (Exception ex) {

            }

            // Phone SMS likewise draws two rows, with images[4] and images[5] as their icons.
            this.itemCount = 2;

            for (int i = 0; i < this.items.size(); ++i) {
                labelStrings[i] = ((AssetLoader) this.items.elementAt(i)).readString();
                ((AssetLoader) this.items.elementAt(i)).reset();
            }
        } else if (this.getScreenName().equals("Computer Email")) {
            this.images = new Image[6];
            try {
                this.images[0] = Image.createImage(this.computerImagePaths[0]);
                this.images[1] = Image.createImage(this.computerImagePaths[1]);
                this.images[2] = Image.createImage(this.computerImagePaths[2]);
                this.images[3] = Image.createImage(this.computerImagePaths[3]);
                this.images[4] = Image.createImage(this.mailImagePaths[2]);
                this.images[5] = Image.createImage(this.mailImagePaths[3]);
            } catch (Exception ex) {

            }

            // Computer Email draws two rows, with the invitation and inbox icons.
            this.itemCount = 2;


            for (int i = 0; i < this.items.size(); ++i) {
                labelStrings[i] = ((AssetLoader) this.items.elementAt(i)).readString();
                ((AssetLoader) this.items.elementAt(i)).reset();
            }
        } else {
            // Every other name, Game List included, uses the first girl's email header as
            // images[0] and the email icon as images[1]. drawDialogue draws these as the send
            // button and the avatar.
            this.images = new Image[2];
            try {
                this.images[0] = Image.createImage(this.emailHeaderPaths[0]);
                this.images[1] = Image.createImage(this.mailImagePaths[0]);
            } catch (Exception ex) {

            }

            this.headerTitle = labels[1];

            for (int i = 0; i < this.items.size(); ++i) {
                labelStrings[i] = ((AssetLoader) this.items.elementAt(i)).readString();
                ((AssetLoader) this.items.elementAt(i)).reset();
            }
        }

        this.loadingPercent = 50;
        // This first sizing only gives getListHeight a value for fittedHeight below. Both branches
        // set the list size again afterwards.
        if (this.getScreenName().equals("Email Box") || this.getScreenName().equals("Calendar") || this.getScreenName().equals("SMS Box Inbox") || this.getScreenName().equals("SMS Box Outbox") || this.getScreenName().equals("Game List")) {
            setListSize(this.dialogueSize[0], this.dialogueSize[1], 3);
        } else {
            setListSize(this.defaultPanelSize[0], this.defaultPanelSize[1], 3);
        }

        setItemSpacing(this.getPadding());
        // Height rounded down to whole rows, less one row. For example, a list height of 160 with
        // a font height of 10 and padding of 2 gives (160 / 12 - 1) * 12 = 12 * 12 = 144.
        int fittedHeight = (this.getListHeight() / (font.getHeight() + this.getPadding()) - 1) * (font.getHeight() + this.getPadding());
        if (this.getScreenName().equals("Email Box") || this.getScreenName().equals("Calendar") || this.getScreenName().equals("SMS Box Inbox") || this.getScreenName().equals("SMS Box Outbox") || this.getScreenName().equals("Game List")) {
            if (this.getScreenName().equals("Game List") || this.getScreenName().equals("Calendar")) {
                this.rowHeightOffset = 15;
            }

            // The dialogue list is five rows of rowHeightOffset, so 75 pixels at 15 or 100 at 20,
            // placed at the dialogue panel position.
            this.setListSize(this.dialogueSize[0], this.rowHeightOffset * 5, 3);
            this.setListPosition(this.dialoguePos[0], this.dialoguePos[1]);
        } else {
            this.setListSize(this.defaultPanelSize[0], fittedHeight, 3);
            // Other lists are centred horizontally, and vertically with one row height taken off
            // the free space.
            this.setListPosition((this.getCanvas().getWidth() - this.defaultPanelSize[0]) / 2, (this.getCanvas().getHeight() - this.defaultPanelSize[1] - this.getRowHeight()) / 2);
        }

        this.loadingPercent = 70;
        // The label array has one entry per stored entry, or a single blank entry when there are
        // none, and this array is what getLabels returns to the drawing methods.
        this.setItems(this.getScreenName(), labelStrings, rowIcons, null, 1, true, font);
        if (!this.getScreenName().equals("Email Box") && !this.getScreenName().equals("Calendar") && !this.getScreenName().equals("Game List") && !this.getScreenName().equals("SMS Box Inbox") && !this.getScreenName().equals("SMS Box Outbox")) {
            if (this.getScreenName().equals("Computer 1") || this.getScreenName().equals("Computer Email") || this.getScreenName().equals("Phone 3") || this.getScreenName().equals("Phone SMS")) {
                // Inbox screens use 16-pixel rows, load the notice icon and light one row from the
                // shared flags: row 0 on Computer 1 and row 1 on the other three. The blink
                // restarts at its visible phase.
                this.setRowHeight(this.rowSize[1]);
                try {
                    this.notifyIcon = Image.createImage("/msg.png");
                } catch (Exception ex) {

                }
                this.unreadFlags = new boolean[this.itemCount];
                if (this.getScreenName().equals("Computer 1") && GameState.hasUnreadEmail) {
                    this.unreadFlags[0] = true;
                } else if (this.getScreenName().equals("Computer Email") && GameState.hasUnreadEmail) {
                    this.unreadFlags[1] = true;
                } else if (this.getScreenName().equals("Phone 3") && GameState.hasUnreadSms) {
                    this.unreadFlags[1] = true;
                } else if (this.getScreenName().equals("Phone SMS") && GameState.hasUnreadSms) {
                    this.unreadFlags[1] = true;
                }
                this.blinkCounter = 0;
            }
        } else {
            this.setRowHeight(this.rowSize[1]);
        }

        // The selection range is set only when entries exist, since an empty list would give an
        // upper bound of -1.
        if (this.items.size() > 0) {
            this.setSelectionRange(0, this.items.size() - 1);
        }

        // Reaching 100 tells getLoadingPercent callers that load has finished.
        this.loadingPercent = 100;
    }

    /**
     * Drops every reference the screen holds. images is dereferenced, so load must have run, and
     * items and sentRequests end up null, so the screen cannot collect entries or report status
     * again.
     */
    protected void releaseResources() {
        super.releaseResources();
        if (this.items != null) {
            this.items.removeAllElements();
        }

        this.currentRequest = null;
        this.messageLines = null;
        this.headerTitle = null;
        this.pendingRequest = null;
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }

        this.images = null;
        this.itemStates = null;
        this.sentRequests.removeAllElements();
        this.sentRequests = null;
        this.inviteMessages = null;
        this.lockLabels = null;
        this.introText = null;
        this.dialogueMessages = null;
        this.items = null;
        System.gc();
    }

    public int getLoadingPercent() {
        return this.loadingPercent;
    }

    /**
     * ANDs the read flag, the second field, of every entry, so any unread entry makes the list
     * unread and an empty list counts as all read. Only Email Box and SMS Box Inbox write a shared
     * flag.
     */
    private void updateStatusFlags() {
        boolean allRead = true;

        for (int ready = 0; ready < this.items.size(); ++ready) {
            ((AssetLoader) this.items.elementAt(ready)).readInt();
            boolean read = ((AssetLoader) this.items.elementAt(ready)).readBoolean();
            ((AssetLoader) this.items.elementAt(ready)).reset();
            allRead &= read;
        }

        if (this.getScreenName().equals("Email Box")) {
            GameState.hasUnreadEmail = !allRead;
        } else if (this.getScreenName().equals("SMS Box Inbox")) {
            GameState.hasUnreadSms = !allRead;
        }
    }

    protected void handleCommand(int parameter, String data) {
        // Commands are ignored while the gallery hint is up, and outside states 4 and 5.
        if (!GameCanvas.galleryHintPending || !this.getScreenName().equals("Gallery")) {
            if (this.getState() != 4 && this.getState() != 5) {
                return;
            }

            if (parameter == -6) {
                ((GameCanvas) this.getCanvas()).openMenu(this);
            } else if (parameter == -7 && !((GameCanvas) this.getCanvas()).isDialogOpen()) {
                // While the invitation dialog is up, generateEmailPending is still true during the
                // call, so onRequestAction passes over its invitation branch and sends the
                // selected entry instead. The flag is cleared afterwards.
                if (this.generateEmailPending) {
                    this.onRequestAction(this.getScreenName(), null);
                    this.generateEmailPending = false;
                } else if (this.sentRequests.size() > 0) {
                    // Builds a payload with the count on the first line and one id per line. Two
                    // opened messages with ids 12 and 15 give "2\n12\n15\n". Each record is
                    // rewound before its id is read and again afterwards.
                    String payload = "";
                    payload = payload + this.sentRequests.size() + "\n";

                    for (int i = 0; i < this.sentRequests.size(); ++i) {
                        ((AssetLoader) this.sentRequests.elementAt(i)).reset();
                        payload = payload + ((AssetLoader) this.sentRequests.elementAt(i)).readInt() + "\n";
                        ((AssetLoader) this.sentRequests.elementAt(i)).reset();
                    }
                    String requestType = "Request ";
                    // Email Box reports email status, and any other screen with opened messages
                    // reports SMS status.
                    if (getScreenName().equals("Email Box")) {
                        requestType += "Email Status Update";
                    } else {
                        requestType += "SMS Status Update";
                    }
                    RequestDispatcher.send(new AssetLoader(1, requestType, payload.getBytes(), null), this, getCanvas());
                    getCanvas().closePopups();
                    getCanvas().showLoading(getScreenName());
                } else {

                    // With nothing to report, the request handed to the constructor is sent, and
                    // the loading screen replaces the popups.
                    RequestDispatcher.send(this.pendingRequest, this, getCanvas());
                    getCanvas().closePopups();
                    getCanvas().showLoading(getScreenName());
                }
            }

        }
    }

    protected void handleKey(int parameter, long data) {
        if (GameCanvas.galleryHintPending && this.getScreenName().equals("Gallery")) {
            // While the gallery hint is up, any key only dismisses it.
            GameCanvas.galleryHintPending = false;
            ((GameCanvas) this.getCanvas()).closeDialog();
        } else {
            // While an invitation or notice dialog is up, only up and down (-1, -2) reach the
            // dialog. Any other key closes a notice; all are swallowed.
            if (this.generateEmailPending || this.generatePending) {
                if (parameter == -1 || parameter == -2) {
                    ((GameCanvas) this.getCanvas()).handleDialogKey(parameter, data);
                } else if (this.generatePending) {
                    this.generatePending = false;
                    ((GameCanvas) this.getCanvas()).closeDialog();
                }

                return;
            }

            if (this.getState() != 4 && this.getState() != 5) {
                return;
            }

            // With a message open, -1 scrolls up to the first line and -2 scrolls while lines
            // remain below the window. With 12 lines and 8 visible, the scroll stops at 4, since
            // 12 > 8 + 4 is false. Any other key closes the message.
            if (this.currentRequest != null) {
                if (parameter == -1) {
                    if (this.messageScroll > 0) {
                        --this.messageScroll;
                    }
                } else if (parameter == -2) {
                    if (this.messageLines.length > this.messageMaxScroll + this.messageScroll) {
                        ++this.messageScroll;
                    }
                } else {
                    this.onRequestAction(null, null);
                }
            } else if (!this.getScreenName().equals("Locker") && !this.getScreenName().equals("Arcade") && !this.getScreenName().equals("Gallery") && !this.getScreenName().equals("Calendar")) {
                // Screens other than Locker, Arcade, Gallery and Calendar pass every key to the
                // list. Those four pass only -1 and -2, and -5 acts on the selected row.
                super.handleKey(parameter, data);
            } else if (parameter == -1) {
                super.handleKey(parameter, data);
            } else if (parameter == -2) {
                super.handleKey(parameter, data);
            } else if (parameter == -5) {
                this.onRequestAction(null, null);
            }

        }
    }

    /**
     * Acts only in states 4 and 5. With a message open it closes it and reruns load. Otherwise it
     * acts on the selected entry, unless there are no entries or the selected one is "Empty".
     */
    public void onRequestAction(String parameter, String data) {
        if (this.getState() == 4 || this.getState() == 5) {
            if (this.currentRequest != null) {
                this.currentRequest = null;
                this.messageLines = null;
                this.messageMaxScroll = 0;
                System.gc();
                this.load();
            } else if (this.items.size() > 0 && !((AssetLoader) this.items.elementAt(this.getSelectedIndex())).getType().equals("Empty")) {
                ((GameCanvas) this.getCanvas()).closeDialog();

                try {
                    int e;
                    // Gallery requests are sent as they stand. A result of 1 off the Gallery
                    // screen shows the loading screen; on the Gallery screen, or with a result of
                    // 0, this screen is marked not ready and inactive.
                    if (((AssetLoader) this.items.elementAt(this.getSelectedIndex())).getType().equals("Request Gallery")) {
                        e = RequestDispatcher.send((AssetLoader) this.items.elementAt(this.getSelectedIndex()), this, getCanvas());

                        if (e != 0 && !this.getScreenName().equals("Gallery")) {
                            if (e == 1) {
                                getCanvas().closePopups();
                                getCanvas().showLoading(getScreenName());
                            } else if (e == 0) {
                                this.getCanvas().returnToScreen(this.getScreenName());
                            }
                        } else {
                            this.setReady(false);
                            this.setActive(false);
                        }
                    } else if (((AssetLoader) this.items.elementAt(this.getSelectedIndex())).getType().equals("Request Generate Email") && !this.generateEmailPending) {
                        // Shows the invitation text for the current girl and the canvas's
                        // invitation index, unless invitations are locked or an event is
                        // scheduled. An index of -1 does nothing. The busy and locked cases show a
                        // notice and set generatePending, so the next key closes it.
                        e = ((GameCanvas) this.getCanvas()).getInvitationIndex();
                        if (!GameCanvas.invitationLocked) {
                            if (((GameCanvas) this.getCanvas()).getScheduledEvent() == -1) {
                                if (e != -1) {
                                    ((GameCanvas) this.getCanvas()).showDialog(labels[3], GameCanvas.toDisplayText(this.inviteMessages[GameCanvas.selectedGirl - 1][e]));
                                    this.generateEmailPending = true;
                                    this.generatePending = false;
                                    getCanvas().closePopups();
                                    getCanvas().showPopup(GameCanvas.popupTitle, GameCanvas.invitationSentText);
                                }
                            } else {
                                ((GameCanvas) this.getCanvas()).showDialog(GameCanvas.noticeTitle, GameCanvas.scheduleBusyText);
                                this.generatePending = true;
                                getCanvas().closePopups();
                                getCanvas().showPopup(GameCanvas.popupTitle, GameCanvas.popupText);
                            }
                        } else {
                            ((GameCanvas) this.getCanvas()).showDialog(GameCanvas.noticeTitle, GameCanvas.invitationLockedText);
                            this.generatePending = true;
                            getCanvas().closePopups();
                            getCanvas().showPopup(GameCanvas.popupTitle, GameCanvas.popupText);
                        }
                    } else if (this.getScreenName().equals("Arcade") && ((AssetLoader) this.items.elementAt(this.getSelectedIndex())).getType().equals("Request Minigame")) {
                        // Arcade entries are sent as they stand after the minigame flag is set,
                        // and the loading screen is shown only when the send returns 1.
                        GameCanvas.minigameRequested = true;
                        if (RequestDispatcher.send((AssetLoader) this.items.elementAt(this.getSelectedIndex()), this, getCanvas()) == 1) {
                            getCanvas().closePopups();
                            getCanvas().showLoading(getScreenName());
                        }
                    } else if (getScreenName().equals("Game List")
                            && ((AssetLoader) this.items.elementAt(this.getSelectedIndex())).getType().equals("Request Minigame")) {
                        GameCanvas.minigameRequested = true;

                        // For Game List the game id is the int after the entry's first string. A
                        // fresh "Request Minigame" carries just that id, so id 7 sends "7\n". The
                        // entry is rewound so it can be read again.
                        AssetLoader req = (AssetLoader) this.items.elementAt(this.getSelectedIndex());
                        req.readString();
                        int gameId = req.readInt();
                        req.reset();

                        if (RequestDispatcher.send(new AssetLoader(1, "Request Minigame", (gameId + "\n").getBytes(), null), this, getCanvas()) == 1) {
                            getCanvas().closePopups();
                            getCanvas().showLoading(getScreenName());
                        }
                    } else {
                        // Other entries are sent as they stand. Gallery and Locker, and a zero
                        // result, deactivate this screen; a result of 1 elsewhere shows the
                        // loading screen.
                        e = RequestDispatcher.send((AssetLoader) this.items.elementAt(this.getSelectedIndex()), this, getCanvas());

                        if (e != 0 && !this.getScreenName().equals("Gallery") && !this.getScreenName().equals("Locker")) {
                            if (e == 1) {
                                getCanvas().closePopups();
                                getCanvas().showLoading(getScreenName());
                            } else if (e == 0) {
                                this.getCanvas().returnToScreen(this.getScreenName());
                            }
                        } else {
                            this.setReady(false);
                            this.setActive(false);
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    public void onIncomingRequest(AssetLoader data) {
        // Opens a message: the fields are read once to get the content, calendar placeholders are
        // filled, the text is wrapped for the panel and the record is rewound for drawMessageBody.
        this.currentRequest = data;
        int itemId = this.currentRequest.readInt();
        boolean read = this.currentRequest.readBoolean();
        String sender = this.currentRequest.readString();
        long date = this.currentRequest.readLong();
        String content = this.currentRequest.readString();
        this.messageScroll = 0;
        if (data.getType().equals("Calendar Content")) {
            content = this.formatTimeLabel(content, date);
        }

        // The wrap width is panelSize[1] less the canvas text margin.
        this.messageLines = GameCanvas.getFont().wrapText(content, this.panelSize[1] - ((GameCanvas) this.getCanvas()).textMargin);
        this.currentRequest.reset();
        // Only a non-calendar message that was unread and not already recorded is marked read and
        // recorded. Reopening it adds no second id to the status report.
        if (!data.getType().equals("Calendar Content") && !read && !this.sentRequests.contains(data)) {
            try {
                // This stores an unread message back into the selected row with its read flag set
                // to 1, in the same layout it was read in. For example, id 12, sender "Hi", date
                // 1000 and content "x" become "12\n1\nHi\n1000\nx". This assumes the opened
                // message is the selected row.
                this.items.setElementAt(new AssetLoader(1, data.getType(), (itemId + "\n" + 1 + "\n" + sender + "\n" + date + "\n" + content).getBytes("UTF-8"), new String[]{this.getScreenName()}), this.getSelectedIndex());
            } catch (UnsupportedEncodingException ex) {
                // Retries with the alternative charset name if "UTF-8" is not supported.
                try {
                    this.items.setElementAt(new AssetLoader(1, data.getType(), (itemId + "\n" + 1 + "\n" + sender + "\n" + date + "\n" + content).getBytes("UTF8"), new String[]{this.getScreenName()}), this.getSelectedIndex());
                } catch (UnsupportedEncodingException ex2) {
                    ex2.printStackTrace();
                }
            }

            // The selected row now reads as read, so the shared unread flags are recomputed before
            // the message is recorded for the status update.
            this.updateStatusFlags();
            this.sentRequests.addElement(data);
        }

    }

    /**
     * Draws one row per itemStates entry: an outlined box filled by selection, a circular slot,
     * then the row label and the lock caption centred on x 99. Row i sits i * (34 + itemGap) below
     * row 0. For example, row 2 with a gap of 2 puts the box at y 30 + 68 + 4 = 102.
     */
    private void drawLockers(Graphics graphics) {
        String[] labelStrings = this.getLabels();

        for (int i = 0; i < this.itemStates.length; ++i) {
            graphics.setColor(this.boxColors[2]);
            graphics.drawRect(this.lockBoxPos[0], this.lockBoxPos[1] + i * this.lockBoxStep[1] + i * itemGap, this.lockBoxSize[0], this.lockBoxSize[1]);
            if (super.getSelectedIndex() == i) {
                graphics.setColor(this.boxColors[0]);
            } else {
                graphics.setColor(this.boxColors[1]);
            }

            graphics.fillRect(this.lockBoxPos[0], this.lockBoxPos[1] + i * this.lockBoxStep[1] + i * itemGap, this.lockBoxSize[0], this.lockBoxSize[1]);
            graphics.setColor(this.slotArcColors[0]);
            graphics.fillArc(this.slotPos[0], this.slotPos[1] + i * this.slotStep[1] + i * itemGap, this.slotSize[0], this.slotSize[1], 0, 360);
            graphics.setColor(this.slotArcColors[1]);
            graphics.drawArc(this.slotPos[0], this.slotPos[1] + i * this.slotStep[1] + i * itemGap, this.slotSize[0], this.slotSize[1], 0, 360);
            GameCanvas.getFont().setColor(GameCanvas.fontColors[0]);
            GameCanvas.getFont().drawString(graphics, labelStrings[i], this.slotLabelPos[0] - GameCanvas.getFont().stringWidth(labelStrings[i]) / 2, this.slotLabelPos[1] + i * this.slotStep[1] + i * itemGap, 0);
            GameCanvas.getFont().drawString(graphics, this.lockLabels[this.itemStates[i]], this.slotLabelPos[0] - GameCanvas.getFont().stringWidth(this.lockLabels[this.itemStates[i]]) / 2, this.slotLabelPos[1] + i * this.slotStep[1] + this.slotLabelOffset[1] + i * itemGap, 0);
        }

    }

    private void drawMessageBody(Graphics graphics) {
        if (this.currentRequest != null) {
            // Centres the panel; on a 176 by 220 canvas it starts at (3, 35). The record is read
            // from its first field on every paint and rewound at the end.
            int[] panelPos = new int[]{(this.getCanvas().getWidth() - panelSize[0]) / 2, (this.getCanvas().getHeight() - panelSize[1]) / 2};
            int x = panelPos[0] + 3;
            int y = panelPos[1];
            UiUtils.drawTextBox(graphics, null, panelPos, panelSize, 10);
            x += 3;
            y += GameCanvas.getFont().getHeight();
            GameCanvas.getFont().setColor(GameCanvas.fontColors[1]);
            this.currentRequest.readInt();
            this.currentRequest.readBoolean();
            String sender = this.currentRequest.readString();
            String sentTime = ((GameCanvas) this.getCanvas()).formatTime(this.currentRequest.readLong());
            this.currentRequest.readString();
            // A calendar entry shows its icon and time on one row, and the text starts one row
            // down. A mail entry shows the selected row's icon beside three lines from labels[4],
            // labels[5] and labels[6] with the sender and time, and the text starts two rows down.
            if (this.currentRequest.getType().equals("Calendar Content")) {
                graphics.drawImage(this.images[1], x, y, 4 | 16);
                GameCanvas.getFont().drawString(graphics, sentTime, x + this.images[1].getWidth() * 3 / 2, y, 4 | 16);
                y += this.getRowHeight();
            } else {
                graphics.drawImage(this.getIcons()[this.getSelectedIndex()], x, y, 4 | 16);
                GameCanvas.getFont().drawString(graphics, labels[4], x + this.getIcons()[this.getSelectedIndex()].getWidth() * 3 / 2, y, 4 | 16);
                GameCanvas.getFont().drawString(graphics, labels[5] + sender, x + this.getIcons()[this.getSelectedIndex()].getWidth() * 3 / 2, y + GameCanvas.getFont().getHeight(), 4 | 16);
                x = panelPos[0] + 3 + 3;
                GameCanvas.getFont().drawString(graphics, labels[6] + sentTime, x + this.getIcons()[this.getSelectedIndex()].getWidth() * 3 / 2, y + 2 * GameCanvas.getFont().getHeight(), 4 | 16);
                y += 2 * this.getRowHeight();
            }

            int[] pos = new int[]{x, y};
            // The text area is the panel less 6 pixels on each side, and vertically less the
            // heading rows already used.
            int[] size = new int[]{panelSize[0] - 6 - 6, panelSize[1] - 6 - (pos[1] - panelPos[1])};
            this.messageMaxScroll = UiUtils.visibleLineCount(size[1]);

            // Step the scroll back until the remaining lines can be drawn
            while (true) {
                try {
                    UiUtils.drawTextList(graphics, this.messageLines, this.messageScroll, pos, size);
                } catch (Exception ex) {
                    // drawTextList throws when the scroll offset leaves too few lines to fill the
                    // area. Stepping messageScroll back one line per retry clamps it after a
                    // resize or a large scroll.
                    --this.messageScroll;
                    continue;
                }

                // Rewinds the record so the next paint and onRequestAction read it from the start.
                this.currentRequest.reset();
                return;
            }
        }
    }

    /**
     * Draws a grey band 21 pixels high at y 165 between two 1-pixel lines, the header image, and
     * then itemCount rows spaced 40 pixels apart. Each row has its entry icon, a frame box that
     * changes with selection, the row icon, the label at x 90 and, for unread rows, the blinking
     * notice icon.
     */
    private void drawInboxList(Graphics graphics) {
        String[] labelStrings = this.getLabels();
        graphics.setColor(this.listHeaderColors[0]);
        graphics.fillRect(this.listHeaderRect[0], this.listHeaderRect[1], this.getWidth(), 1);
        graphics.fillRect(this.listHeaderRect[0], this.listHeaderRect[1] + this.listHeaderHeight + 1, this.getWidth(), 1);
        graphics.setColor(this.listHeaderColors[1]);
        graphics.fillRect(this.listHeaderRect[0], this.listHeaderRect[1] + 1, this.getWidth(), this.listHeaderHeight);
        graphics.drawImage(this.images[0], this.headerIconPos[0], this.headerIconPos[1], 20);
        int maxLabelWidth = 0;

        int i;
        for (i = 0; i < this.itemCount; ++i) {
            if (GameCanvas.getFont().stringWidth(labelStrings[i]) > maxLabelWidth) {
                maxLabelWidth = GameCanvas.getFont().stringWidth(labelStrings[i]);
            }
        }

        int widestLabel = maxLabelWidth;

        for (i = 0; i < this.itemCount; ++i) {
            graphics.drawImage(this.images[1], this.listIconPos[0], this.listIconPos[1] + i * this.listRowStep, 20);
            if (super.getSelectedIndex() == i) {
                graphics.drawImage(this.images[3], this.listHeaderPos[0], this.listHeaderPos[1] + i * this.listRowStep, 20);
            } else {
                graphics.drawImage(this.images[2], this.listHeaderPos[0], this.listHeaderPos[1] + i * this.listRowStep, 20);
            }

            // Row i uses images[i + 4] as its icon, centred vertically within the 35-pixel row
            // height.
            graphics.drawImage(this.images[i + 4], this.listHeaderPos[0] + 5, this.listHeaderPos[1] + i * this.listRowStep + (this.listRowHeight - this.images[i + 4].getHeight()) / 2, 20);
            GameCanvas.getFont().setColor(GameCanvas.fontColors[0]);
            GameCanvas.getFont().drawString(graphics, labelStrings[i], this.listTextX, this.listHeaderPos[1] + i * this.listRowStep + (this.listRowHeight - GameCanvas.getFont().getHeight()) / 2, 20);
            // The blink phase advances once per unread row per paint, so two unread rows move it
            // twice a frame and share one phase.
            if (this.unreadFlags[i]) {
                if (this.blinkCounter < this.blinkPeriod / 2) {
                    graphics.drawImage(this.notifyIcon, this.listHeaderPos[0] + this.images[3].getWidth() - this.notifyIcon.getWidth() * 3 / 2, this.listHeaderPos[1] + i * this.listRowStep + (this.listRowHeight - this.notifyIcon.getHeight()) / 2, 20);
                }

                this.blinkCounter = (this.blinkCounter + 1) % this.blinkPeriod;
            }
        }

    }

    private void drawDialogue(Graphics graphics) {
        String dialogueText = null;
        // The caption is chosen by screen name, and only Email Box, the SMS Box screens, Calendar
        // and Game List have one.
        String heading = this.introText;
        if (this.getScreenName().equals("Email Box")) {
            dialogueText = this.dialogueMessages[0];
        } else if (this.getScreenName().startsWith("SMS Box")) {
            dialogueText = this.dialogueMessages[1];
        } else if (this.getScreenName().equals("Calendar")) {
            dialogueText = this.dialogueMessages[2];
        } else if (this.getScreenName().equals("Game List")) {
            dialogueText = this.dialogueMessages[3];
        }

        int lineHeight = GameCanvas.getFont().getHeight();
        int textWidth = GameCanvas.getFont().stringWidth(dialogueText);
        // The heading box is sized to the caption plus padding. A double line runs from its right
        // edge to the screen edge at half the box height.
        int y = this.dialogueBoxPos[1] + (this.dialogueBoxPad[1] + lineHeight) / 2;
        graphics.setColor(this.dialogueColors[3]);
        graphics.drawLine(this.dialogueBoxPos[0] + this.dialogueBoxPad[0] + textWidth, y, this.getWidth(), y);
        graphics.setColor(this.dialogueColors[4]);
        graphics.drawLine(this.dialogueBoxPos[0] + this.dialogueBoxPad[0] + textWidth, y + 1, this.getWidth(), y + 1);
        graphics.setColor(this.dialogueColors[0]);
        graphics.drawRect(this.dialogueBoxPos[0], this.dialogueBoxPos[1], textWidth + this.dialogueBoxPad[0], lineHeight + this.dialogueBoxPad[1]);
        graphics.setColor(this.dialogueColors[1]);
        graphics.drawRect(this.dialogueBoxPos[0] + 1, this.dialogueBoxPos[1] + 1, textWidth + this.dialogueBoxPad[0] - 2, lineHeight + this.dialogueBoxPad[1] - 2);
        graphics.setColor(this.dialogueColors[2]);
        graphics.fillRect(this.dialogueBoxPos[0] + 2, this.dialogueBoxPos[1] + 2, textWidth + this.dialogueBoxPad[0] - 3, lineHeight + this.dialogueBoxPad[1] - 3);
        GameCanvas.getFont().setColor(GameCanvas.fontColors[0]);
        GameCanvas.getFont().drawString(graphics, dialogueText, this.dialogueBoxPos[0] + 1 + this.dialogueBoxPad[0] / 2, this.dialogueBoxPos[1] + 1 + this.dialogueBoxPad[1] / 2, 0);
        graphics.setColor(this.dialogueFillColors[1]);
        // Draws the 166 by 97 panel with a shaded first row and five separators 16 pixels apart,
        // at y 58, 74, 90, 106 and 122.
        graphics.fillRect(this.dialoguePos[0], this.dialoguePos[1], this.dialogueSize[0], this.dialogueSize[1]);
        graphics.setColor(this.dialogueFillColors[2]);
        graphics.fillRect(this.dialoguePos[0] + 1, this.dialoguePos[1] + 1, this.rowSize[0], this.rowSize[1] - 1);
        graphics.setColor(this.dialogueFillColors[0]);
        graphics.drawRect(this.dialoguePos[0] + 1, this.dialoguePos[1] + 1, this.dialogueSize[0] - 3, this.dialogueSize[1] - 3);

        for (int i = 1; i <= 5; ++i) {
            graphics.drawLine(this.dialoguePos[0] + 1, this.dialoguePos[1] - 1 + i * this.rowSize[1], this.dialoguePos[0] + this.rowSize[0], this.dialoguePos[1] - 1 + i * this.rowSize[1]);
        }

        int[] pos = new int[]{this.getListX() + 2, this.getListY()};
        GameCanvas.getFont().setColor(GameCanvas.fontColors[1]);
        // The header title fills the first row. Entries follow from the first visible index until
        // a row would pass the bottom of the panel.
        GameCanvas.getFont().drawString(graphics, this.headerTitle, pos[0] + 3 + 3, pos[1] + this.getPadding() + 3, 20);
        pos[1] += getRowHeight();

        for (int j = this.getFirstVisibleIndex(); j < this.getLastVisibleIndex() && pos[1] + getRowHeight() <= this.dialogueSize[1] + this.getListY() + 1; ++j) {
            if (this.getSelectedIndex() == j) {
                graphics.setColor(12763854);
                graphics.fillRect(pos[0], pos[1], this.rowSize[0] - 2, this.rowSize[1] - 1);
            }

            // Calendar rows are drawn without icons. On other screens the label moves right by the
            // icon width plus three paddings when an icon exists.
            if (!getScreenName().equals("Calendar") && getIcons() != null && getIcons()[j] != null) {
                graphics.drawImage(getIcons()[j], pos[0] + getPadding(), pos[1] + getPadding() + (getRowHeight() - getIcons()[j].getHeight()) / 2, 16 | 4);
            }
            GameCanvas.getFont().setColor(GameCanvas.fontColors[1]);
            GameCanvas.getFont().drawString(graphics, getLabels()[j], pos[0] + (getIcons() != null && getIcons()[j] != null ? getIcons()[j].getWidth() + 3 * getPadding() : 0), pos[1] + (getRowHeight() - GameCanvas.getFont().getHeight()) / 2, 20);
            pos[1] += getRowHeight();
        }

        // Draws the box under the list with its three frames and a small triangle marker, then the
        // avatar centred at (25, 158), the intro line and the lowercased caption with "!" added
        // below it, and the send image at (135, 142).
        graphics.setColor(this.scrollColors[0]);
        graphics.drawRect(this.dropdownPos[0], this.dropdownPos[1], this.dropdownSize[0], this.dropdownSize[1]);
        graphics.setColor(this.scrollColors[2]);
        graphics.drawRect(this.dropdownPos[0] + 1, this.dropdownPos[1] + 1, this.dropdownSize[0] - 2, this.dropdownSize[1] - 2);
        graphics.setColor(this.scrollColors[3]);
        graphics.drawRect(this.dropdownPos[0] + 2, this.dropdownPos[1] + 1, this.dropdownSize[0] - 3, this.dropdownSize[1] - 3);
        graphics.setColor(this.scrollColors[1]);
        graphics.fillRect(this.dropdownPos[0] + 3, this.dropdownPos[1] + 1, this.dropdownSize[0] - 3, this.dropdownSize[1] - 3);
        graphics.setColor(this.scrollColors[0]);
        graphics.fillTriangle(this.dropdownPos[0] + this.scrollArrowPos[0], this.dropdownPos[1] + this.scrollArrowPos[1], this.dropdownPos[0] + this.scrollArrowPos[0], this.dropdownPos[1] + this.scrollArrowPos[1] + this.scrollArrowSize[1], this.dropdownPos[0] + this.scrollArrowPos[0] + this.scrollArrowSize[0], this.dropdownPos[1] + this.scrollArrowPos[1] + this.scrollArrowSize[1]);
        graphics.setColor(this.scrollColors[1]);
        graphics.fillTriangle(this.dropdownPos[0] + this.scrollArrowPos[0], this.dropdownPos[1] + this.scrollArrowPos[1] + 1, this.dropdownPos[0] + this.scrollArrowPos[0], this.dropdownPos[1] + this.scrollArrowPos[1] + this.scrollArrowSize[1] - 1, this.dropdownPos[0] + this.scrollArrowPos[0] + this.scrollArrowSize[0] - 3, this.dropdownPos[1] + this.scrollArrowPos[1] + this.scrollArrowSize[1] - 1);
        graphics.drawImage(this.images[1], this.avatarPos[0] - this.images[1].getWidth() / 2, this.avatarPos[1] - this.images[1].getHeight() / 2, 0);
        String closingText = dialogueText + "!";
        GameCanvas.getFont().setColor(GameCanvas.fontColors[1]);
        GameCanvas.getFont().drawString(graphics, heading, this.dialogueTextPos[0], this.dialogueTextPos[1], 0);
        GameCanvas.getFont().drawString(graphics, closingText.toLowerCase(), this.dialogueTextPos[0], this.dialogueTextPos[1] + this.textLineGap, 0);
        graphics.drawImage(this.images[0], this.sendButtonPos[0], this.sendButtonPos[1], 0);
    }

    /**
     * Fills the background, draws the screen-specific content, and then overlays the message
     * panel, the soft keys and any pending dialog, in that order so each later layer covers the
     * earlier ones.
     */
    protected void paint(Graphics graphics) {
        graphics.setColor(5347015);
        graphics.fillRect(0, 0, this.getCanvas().getWidth(), this.getCanvas().getHeight());
        if (this.getScreenName().equals("Locker")) {
            drawLockers(graphics);

            for (int i = 0; i < this.itemStates.length; ++i) {
                graphics.drawImage(this.images[1], this.lockHeadPos[0], this.lockHeadPos[1] + i * this.lockRowOffset[1] + i * itemGap, 0);
                // An unlocked body image moves 7 pixels right. Its y is 24 + i * 34 + i * itemGap
                // in either state, because both vertical offsets are 34.
                graphics.drawImage(this.images[0], this.lockBodyPos[0] + (this.itemStates[i] == 1 ? this.lockBodyShift[0] : 0), this.lockBodyPos[1] + (i - 1) * this.lockRowOffset[1] + (this.itemStates[i] == 1 ? this.lockBodyShift[1] : this.lockRowOffset[1]) + i * itemGap, 0);
            }
        } else if (this.getScreenName().equals("Gallery")) {
            drawLockers(graphics);

            for (int i = 0; i < this.itemStates.length; ++i) {
                // Centres the state's image in the slot. The unlocked gallery image is 42 pixels
                // wide, so its x is 9 + (34 - 42) / 2 = 5.
                graphics.drawImage(this.images[this.itemStates[i]], this.slotPos[0] + (this.slotSize[0] - this.galleryImageSizes[this.itemStates[i]][0]) / 2, this.slotPos[1] + (this.slotSize[1] - this.galleryImageSizes[this.itemStates[i]][1]) / 2 + i * this.slotStep[1] + i * itemGap, 0);
            }
        } else if (this.getScreenName().equals("Arcade")) {
            drawLockers(graphics);

            for (int i = 0; i < this.itemStates.length; ++i) {
                graphics.drawImage(this.images[this.itemStates[i]], this.slotPos[0] + (this.slotSize[0] - this.arcadeImageSizes[this.itemStates[i]][0]) / 2, this.slotPos[1] + (this.slotSize[1] - this.arcadeImageSizes[this.itemStates[i]][1]) / 2 + i * this.slotStep[1] + i * itemGap, 0);
            }
        } else if (this.getScreenName().equals("Computer 1") || this.getScreenName().equals("Phone 3") || this.getScreenName().equals("Computer Email") || this.getScreenName().equals("Phone SMS")) {
            drawInboxList(graphics);
        } else {
            drawDialogue(graphics);
        }

        drawMessageBody(graphics);
        ((GameCanvas) this.getCanvas()).drawSoftKeys(graphics);
        // The dialog is drawn last so that it covers the list and the message panel.
        if (GameCanvas.galleryHintPending && this.getScreenName().equals("Gallery") || this.generateEmailPending || this.generatePending) {
            ((GameCanvas) this.getCanvas()).drawDialog(graphics);
        }
    }

    // Fills the date and drive time placeholders from the given timestamp
    private String formatTimeLabel(String string, long value) {
        String result = string;
        String timeString = ((GameCanvas) this.getCanvas()).formatTime(value);
        // The date placeholder gets the entry time itself.
        result = this.replaceAll(result, dateTimeLabel, timeString);
        // The drive time is the timestamp less 120, clamped at 0, so a timestamp of 100 formats as
        // 0.
        String driveTimeString = ((GameCanvas) this.getCanvas()).formatTime(Math.max(0L, value - timeWindow));
        result = this.replaceAll(result, driveTimeLabel, driveTimeString);

        return result;
    }

    // Replaces every occurrence of search, repeating until none is left
    private String replaceAll(String string, String search, String replacement)
    {
        StringBuffer sb = new StringBuffer();
        int index = string.indexOf(search);
        // With no match the input comes back unchanged.
        if (index < 0) {
            return string;
        }
        sb.append(string.substring(0, index));
        sb.append(replacement);
        sb.append(string.substring(index + search.length(), string.length()));
        // Only the first match is replaced on each pass, and the whole result is searched again.
        // "a(x)b(x)" with "(x)" replaced by "1" becomes "a1b(x)" and then "a1b1". The replacement
        // must therefore not contain the search text.
        if (sb.toString().indexOf(search) >= 0) {
            return replaceAll(sb.toString(), search, replacement);
        }
        return sb.toString();
    }
}
