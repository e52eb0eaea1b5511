/*
 * Runs the menus around a SlotCanvas game. On first start it reads a string table from the "/cz"
 * resource, builds the main menu, shows the canvas and starts its thread; later screens appear
 * through the show methods. commandAction is the single listener for every list, form and canvas
 * command, and it picks a branch by which screen is shown, so each list's item order must match
 * its switch. Several screens share one back command and are nulled so they are rebuilt next time.
 * The options, saved slot, network flag and score live in one record of the "Options" record
 * store, written by saveOptions and read by loadOptions in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GMIDlet extends MIDlet implements CommandListener {
    /**
     * Assigned only on first start; the resume branch of startApp relies on it still being set.
     */
    private Display display;

    /**
     * Localized labels, always looked up by fixed index, so the order of entries in "/cz" matters.
     */
    public String[] strings;

    public List mainMenu;

    private SlotCanvas gameCanvas;

    private List slotList;

    private List gameMenu;

    private List optionsList;

    private Form helpForm;

    private Command backCommand;

    private Command actionCommand;

    private Command menuCommand;

    /**
     * Set by buildSlotList, loadOptions and saveOptions, and passed to beginRound when a round
     * starts.
     */
    private boolean useNetwork;

    public boolean messagesOn;

    public boolean musicOn;

    public boolean vibrateOn;

    /**
     * Together with savedSlot, this is the last saved game; Continue accepts it only when the
     * score is above 0 and the slot name is non-empty.
     */
    private int savedScore;

    private String savedSlot;

    /**
     * A null current screen means this is the first start, so everything is built. On a later
     * resume the screen that was showing is restored.
     */
    public void startApp() {
        Displayable disp = Display.getDisplay(this).getCurrent();
        if (disp == null) {
            display = Display.getDisplay(this);
            // Must run before initMainMenu, because every menu label comes from this table.
            strings = loadStrings();
            initMainMenu();
        } else
            display.setCurrent(disp);
    }

    private void initMainMenu() {
        gameCanvas = new SlotCanvas(this);
        // Choosing an item of an IMPLICIT list fires List.SELECT_COMMAND, which commandAction
        // handles.
        mainMenu = new List(strings[0], List.IMPLICIT);
        try {
            // The item order must match the main-menu cases in commandAction: 0 new game, 1
            // continue, 2 help, 3 about, 4 options, 5 exit, 6 the server's slots. If an icon fails
            // to load, the items after it are never added.
            mainMenu.append(strings[1],
                Image.createImage("/s"));
            mainMenu.append(strings[11],
                Image.createImage("/l"));
            mainMenu.append(strings[3],
                Image.createImage("/p"));
            mainMenu.append(strings[4],
                Image.createImage("/h"));
            mainMenu.append(strings[8],
                Image.createImage("/n"));
            mainMenu.append(strings[5],
                Image.createImage("/e"));
            mainMenu.append(strings[15],
                Image.createImage("/d"));

        } catch (Exception e) {
        }

        // Defaults that loadOptions keeps for any field it cannot read from a stored record.
        messagesOn = true;
        musicOn = true;
        vibrateOn = true;

        savedSlot = "";
        loadOptions();
        // The canvas is shown first and its thread is started; the main menu appears only once
        // showMainMenu is called.
        display.setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }

    public void showMainMenu() {
        // menuCommand is null only on the first call, so the two canvas commands are created and
        // added once, whatever the number of later calls.
        if (menuCommand == null) {
            menuCommand = new Command(strings[7],
                Command.ITEM, 2);
            actionCommand = new Command(strings[22],
                Command.OK, 1);
            gameCanvas.addCommand(actionCommand);
            gameCanvas.addCommand(menuCommand);

        }

        // The listener is set again on every call, as other screens may have become current in
        // between.
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);
    }

    /**
     * Builds the list only while slotList is null, so a list that already exists is reused and
     * only gets its back command again. The imageArr array may be null or shorter than the labels,
     * and those entries get no icon. Each label must be non-null and non-empty, because its last
     * character is read.
     */
    private void buildSlotList(
        String[] names, byte[][] imageArr, boolean localSlots) {
        // A list of local slots clears useNetwork, which beginRound later receives.
        useNetwork = !localSlots;
        if (slotList == null) {
            slotList = new List(strings[24], List.IMPLICIT);
            Image image = null;
            for (int i = 0; i < names.length; i++) {
                String s = names[i];
                image = null;
                if (imageArr != null && imageArr.length > i
                    && imageArr[i] != null)
                    image = Image.createImage(imageArr[i], 0,
                        imageArr[i].length);
                // The last character is moved two spaces from the rest when it is a digit not
                // already preceded by a space, e.g. "Lucky7" becomes "Lucky  7", "Slot12" becomes
                // "Slot1  2", and "Slot 3" stays unchanged.
                char c = s.charAt(s.length() - 1);
                if (Character.isDigit(c)
                    && !s.endsWith(" " + c)) {
                    slotList.append((new StringBuffer())
                        .append(s.substring(0, s.length() - 1))
                        .append("  ").append(c).toString(),
                        image);
                } else
                    slotList.append(s, image);
            }
        }
        // One back command is shared by the slot list, game menu, help form and options list;
        // handlers null it so it is recreated on the next show.
        if (backCommand == null)
            backCommand = new Command(strings[6],
                Command.BACK, 1);
        slotList.addCommand(backCommand);
        slotList.setCommandListener(this);
    }

    public void showSlotList(
        String[] names, byte[][] imageArr, boolean localSlots) {
        buildSlotList(names, imageArr, localSlots);
        display.setCurrent(slotList);
    }

    public void showGameMenu() {
        // Built once and reused until a handler nulls it. Item order matches the game-menu switch:
        // 0 main menu, 1 save, 2 help, 3 options. If an icon fails, the later items are not added.
        if (gameMenu == null) {
            gameMenu = new List(strings[0], List.IMPLICIT);
            try {
                gameMenu.append(
                    strings[7],
                    Image.createImage("/m"));
                gameMenu.append(
                    strings[12],
                    Image.createImage("/k"));
                gameMenu.append(
                    strings[3],
                    Image.createImage("/o"));
                gameMenu.append(
                    strings[8],
                    Image.createImage("/n"));
            } catch (Exception e) {
            }
        }

        if (backCommand == null)
            backCommand = new Command(strings[6],
                Command.BACK, 1);
        gameMenu.addCommand(backCommand);
        gameMenu.setCommandListener(this);
        display.setCurrent(gameMenu);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean flag) {
        notifyDestroyed();
    }

    /**
     * "/cz" holds a short count followed by that many UTF strings. Exceptions are swallowed, so a
     * failure before the array exists returns null, and a later failure leaves the remaining
     * entries null.
     */
    private String[] loadStrings() {
        String[] result = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/cz"));
            int len = dis.readShort();
            result = new String[len];
            for (int i = 0; i < len; i++)
                result[i] = dis.readUTF();
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Same resource format as "/cz", with every string followed by a newline, so entries "a" and
     * "b" give "a\nb\n"; on failure the text read so far is returned, empty if nothing was read.
     */
    private String loadText(String fileName) {
        String result = "";
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(
                "/" + fileName));
            int count = dis.readShort();
            for (int i = 0; i < count; i++)
                result = result + dis.readUTF() + "\n";
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    private void showHelpForm(String title, String fileName) {
        if (backCommand == null)
            backCommand = new Command(strings[6],
                Command.BACK, 1);
        // Help and About share this form; since the back handler nulls it, each opening builds it
        // again with the current title and text.
        if (helpForm == null) {
            helpForm = new Form(title);
            helpForm.append(loadText(fileName));
        }
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
    }

    /**
     * The alert closes after 3000 ms. A null target means it returns to a freshly built slot
     * list, and in that case useNetwork is cleared.
     */
    public void showAlert(String text, Displayable displayable) {
        Alert alert = new Alert("");
        alert.setTimeout(3000);
        alert.setString(text);
        if (displayable == null) {
            buildSlotList(gameCanvas
                .getLabels(), gameCanvas
                .getIcons(), true);
            displayable = slotList;
        }
        // The alert is shown first, and the target screen becomes current when the alert times
        // out.
        display.setCurrent(alert, displayable);
    }

    private void showOptions() {
        // Built only while null; the back handler nulls it after copying the checkbox states, so
        // each opening shows the current flags.
        if (optionsList == null) {
            // In a MULTIPLE list the entries act as checkboxes. Indices 0, 1 and 2 are messages,
            // music and vibrate, and the back handler reads them in that order.
            optionsList = new List(strings[8], List.MULTIPLE);
            optionsList.append(strings[24], null);
            optionsList.append(strings[25], null);
            optionsList.append(strings[32], null);
            optionsList.setSelectedIndex(0, messagesOn);
            optionsList.setSelectedIndex(1, musicOn);
            optionsList.setSelectedIndex(2, vibrateOn);
            if (backCommand == null)
                backCommand = new Command(strings[6],
                    Command.BACK, 1);
            optionsList.addCommand(backCommand);
        }
        optionsList.setCommandListener(this);
        display.setCurrent(optionsList);
    }

    private void saveOptions() {
        RecordStore rs = null;
        byte[] byteArr = null;

        try {
            // Deleting the store first makes the new record the only one, and in a freshly created
            // store it gets id 1, the id loadOptions reads.
            RecordStore.deleteRecordStore("Options");
        } catch (RecordStoreException e) {
        }
        try {
            rs = RecordStore.openRecordStore("Options", true);
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            // When the canvas panel has a slot, its state replaces the saved game, e.g. credits
            // 100, bet 5 and coins 20 save a score of 125; otherwise the previously loaded slot,
            // flag and score are written back.
            if (gameCanvas.panel.slotName != null) {
                savedSlot = gameCanvas.panel.slotName;
                useNetwork = gameCanvas.panel.useNetwork;
                savedScore = gameCanvas.credits + gameCanvas.bet
                    + gameCanvas.coins;
            }
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                // Field order must match loadOptions exactly: slot name, network flag, score, then
                // messages, music and vibrate.
                dos.writeUTF(savedSlot);
                dos.writeBoolean(useNetwork);
                dos.writeInt(savedScore);
                dos.writeBoolean(messagesOn);
                dos.writeBoolean(musicOn);
                dos.writeBoolean(vibrateOn);
                byteArr = baos.toByteArray();

            } catch (Exception e) {
            } finally {
                try {
                    if (baos != null)
                        baos.close();
                } catch (IOException e) {
                }

                try {
                    if (dos != null)
                        dos.close();
                } catch (IOException e) {
                }
            }
            rs.addRecord(byteArr, 0, byteArr.length);

        } catch (RecordStoreException e) {

        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    private void loadOptions() {
        RecordStore rs = null;
        byte[] byteArr = null;
        try {
            // Opening without create fails when no store exists yet, and the exception is caught,
            // so byteArr stays null and the defaults below apply.
            rs = RecordStore.openRecordStore("Options", false);
            byteArr = rs.getRecord(1);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        if (byteArr != null) {
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;
            try {
                bais = new ByteArrayInputStream(byteArr);
                dis = new DataInputStream(bais);
                // Fields are read in the order saveOptions writes them; a read that fails partway
                // keeps the earlier fields and leaves the rest at their previous values.
                savedSlot = dis.readUTF();
                useNetwork = dis.readBoolean();
                savedScore = dis.readInt();
                messagesOn = dis.readBoolean();
                musicOn = dis.readBoolean();
                vibrateOn = dis.readBoolean();
            } catch (IOException e) {
            } finally {
                try {
                    if (bais != null)
                        bais.close();
                } catch (Exception e) {
                }

                try {
                    if (dis != null)
                        dis.close();
                } catch (Exception e) {
                }

            }
        } else {
            savedScore = 0;
            savedSlot = "";
            useNetwork = false;
            messagesOn = true;
            musicOn = true;
            vibrateOn = true;
        }
    }

    public void commandAction(Command cmd, Displayable d) {
        // The checks run in this order: main menu, slot list, game menu, back command, and then
        // canvas commands.
        if (mainMenu.isShown() && ((cmd == List.SELECT_COMMAND))) {
            switch (mainMenu.getSelectedIndex()) {
                case 0 : {
                    try {
                        showSlotList(gameCanvas
                            .getLabels(), gameCanvas
                            .getIcons(), true);
                    } catch (Exception e) {
                    }
                    break;
                }
                case 1 : {
                    loadOptions();
                    // Continue works only with a positive saved score and a non-empty slot name;
                    // otherwise an alert leads back to the main menu.
                    if (savedScore > 0 && !savedSlot.equals("")) {
                        gameCanvas.setCommandListener(this);
                        display.setCurrent(gameCanvas);
                        // The saved score is handed to the canvas together with the slot name and
                        // network flag, so play resumes with that score.
                        gameCanvas.beginRound(
                            savedSlot, useNetwork,
                            savedScore);
                        new Thread(gameCanvas).start();
                    } else {
                        showAlert(
                            strings[21], mainMenu);
                    }
                    break;
                }
                case 2 :
                    showHelpForm(strings[3], "he");
                    break;
                case 3 :
                    showHelpForm(strings[4], "ab");
                    break;
                case 4 :
                    showOptions();
                    break;

                case 5 :
                    destroyApp(true);
                    break;
                case 6 : {
                    // An empty slot name makes the canvas fetch the server's slot list and show it.
                    gameCanvas.setCommandListener(this);
                    display.setCurrent(gameCanvas);
                    gameCanvas.beginRound("", false, 0);
                    new Thread(gameCanvas).start();
                    break;
                }
            }
        } else if (slotList != null && slotList.isShown()
            && ((cmd == List.SELECT_COMMAND))) {
            gameCanvas.setCommandListener(this);
            display.setCurrent(gameCanvas);
            // The label passed here is the displayed one, including any extra spaces added in
            // buildSlotList. The round starts with a score of 0.
            gameCanvas.beginRound(slotList
                .getString(slotList.getSelectedIndex()), useNetwork, 0);
            // Both are dropped so the next slot list is rebuilt from fresh labels and gets a new
            // back command.
            slotList = null;
            backCommand = null;

            new Thread(gameCanvas).start();

        } else if (gameMenu != null && ((cmd == List.SELECT_COMMAND))) {
            switch (gameMenu.getSelectedIndex()) {
                case 0 :
                    // Dropping the game menu and stopping the canvas ends the round before the
                    // main menu returns.
                    gameMenu = null;
                    gameCanvas.requestStop();
                    showMainMenu();
                    break;
                case 1 : {
                    // With no credits nothing is saved; otherwise saveOptions stores the current
                    // game and the alert returns to the game menu.
                    if (gameCanvas.credits == 0) {
                        showAlert(
                            strings[20], gameMenu);
                    } else {
                        saveOptions();
                        showAlert(
                            strings[14], gameMenu);
                    }
                    break;
                }
                case 2 :
                    showHelpForm(strings[3], "he");
                    break;
                case 3 :
                    showOptions();
                    break;
            }
        } else if (backCommand != null && cmd == backCommand) {

            // Screens are tested in this order: slot list, help form, game menu, options list.
            if (slotList != null && slotList.isShown()) {
                slotList = null;
                backCommand = null;
                showMainMenu();
            } else if (helpForm != null && helpForm.isShown()) {
                helpForm = null;
                // Help opened from the game menu returns there and keeps backCommand, since the
                // game menu still carries it.
                if (gameMenu != null)
                    display.setCurrent(gameMenu);
                else {
                    backCommand = null;
                    showMainMenu();
                }
            } else if (gameMenu != null && gameMenu.isShown()) {
                // Leaving the game menu resumes the canvas, and the menu is rebuilt the next time
                // it is shown.
                gameMenu = null;
                backCommand = null;
                gameCanvas.setCommandListener(this);
                display.setCurrent(gameCanvas);
            } else if (optionsList != null && optionsList.isShown()) {
                // Checkbox indices follow the append order in showOptions; the flags are saved at
                // once, before the list is dropped.
                messagesOn = optionsList.isSelected(0);
                musicOn = optionsList.isSelected(1);
                vibrateOn = optionsList.isSelected(2);
                saveOptions();
                optionsList = null;
                if (gameMenu != null)
                    showGameMenu();
                else {
                    backCommand = null;
                    showMainMenu();
                }
            }

        } else if (gameCanvas != null && gameCanvas.isShown()) {
            // Canvas commands become key codes for the game loop. keyPending is set for any command
            // that arrives while the canvas is showing.
            if (menuCommand != null && cmd == menuCommand)
                gameCanvas.lastKey = 22;
            if (actionCommand != null && cmd == actionCommand)
                gameCanvas.lastKey = Canvas.KEY_NUM5;
            gameCanvas.keyPending = true;
        }
    }
}
