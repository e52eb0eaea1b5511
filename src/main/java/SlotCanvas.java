/*
 * Runs a three-reel slot machine on a MIDP canvas. A game thread in run() polls the key that
 * keyPressed stores, then changes bets, spins the reels, scores the lines and pays out, or loads
 * slot data through panel on a helper thread. The balances credits, bet, coins, winnings and
 * payFactor are shared between the game thread and the paint methods. The run loop acts on
 * nextState: the constructor sets it to 4 (splash), and beginRound sets it to 0 or 2. screenState
 * tells paint which region to redraw. Clearing gameThread ends the loop, after which stopGame
 * runs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SlotCanvas extends Canvas implements Runnable {
  private final int canvasWidth = getWidth();
  private final int canvasHeight = getHeight();
  /**
   * Top of the wait-animation cell drawn by paintProgress; a 160-pixel-high canvas gives 65.
   */
  private final int reelTop = canvasHeight / 2 - 15;
  /**
   * Left edge of the wait-animation cell; a 128-pixel-wide canvas gives 55.
   */
  private final int spinnerX = canvasWidth / 2 - 9;
  private Image betImage;
  private Image coinImage;
  private Image deskImage;
  private Image digitsImage;
  private Image startImage;
  private Image stopImage;
  private Image waitImage;
  private Image moveImage;
  private SlotReel[] reels;
  private Thread gameThread;
  private String message;
  /**
   * While set, keyPressed drops keys (unless key 0 or 22 comes while the panel shows) and the run
   * loop skips its state dispatch and idle count.
   */
  private boolean splashing;
  /**
   * Set for the length of a spin in handleKey, so keyPressed drops keys pressed during the spin.
   */
  private boolean busy;
  /**
   * Handshake with the game thread: keyPressed sets it with lastKey, the run loop clears it, and
   * autoPlay runs until it turns true. Only the latest key is kept.
   */
  public boolean keyPending;
  /**
   * One hold flag per reel; a held reel is started with zero cycles in spinReels.
   */
  private boolean hold0;
  private boolean hold1;
  private boolean hold2;
  private boolean betPressed;
  /**
   * Flipped on every paintStartButton call, so the button shows on alternate paints.
   */
  private boolean blinkPhase;
  /**
   * Whether a new hold may be added; releasing an existing hold is always allowed.
   */
  private boolean canHold;
  private boolean showMessage;
  private boolean useDefaultCredit;
  private boolean stopRequested;
  /**
   * Index 0 to 2 are the horizontal lines drawn at y 32, 52 and 72, and 3 and 4 are the two
   * diagonals.
   */
  private boolean[] paylineHits;
  /**
   * True when only the middle line pays (evaluateSpin); false in five-line mode (evaluateHolds),
   * which key 7 enters and leaves.
   */
  private boolean singleLine;
  public int lastKey;
  private int nextState;
  private int screenState;
  public int credits;
  public int bet;
  private int winnings;
  /**
   * Set by scoreLine as a side effect, and drawn by paintStatus as a stack of coins. In five-line
   * mode it is the sum over the lines, capped at 15.
   */
  private int payFactor;
  private int reelLeft;
  private int reelBaseY;
  private int reelAreaWidth;
  private int rowHeight;
  private int animFrame;
  /**
   * Each entry is either a Player or a short[] tone for playSound. The constructor fills only
   * Players, or leaves null where a clip failed.
   */
  private Object[] sounds;
  private static final String[] mimeTypes = {"midi",
      "x-wav",
      "mpeg",
      "basic",
      "x-tone-seq"};
  /**
   * The last clip started; playSound stops it first so clips do not overlap.
   */
  private Player currentPlayer;
  private Player melodyPlayer;
  /**
   * Second balance, used to fund five-line bets and filled by payouts; key 6 moves it into
   * credits.
   */
  public int coins;
  private GMIDlet midlet;
  public ImageLoader panel;

  /**
   * Does nothing when music is off or the index has no sound. A short[] entry is passed to
   * Manager.playTone as note, duration and volume. Media errors are ignored, so a sound failure
   * never interrupts play.
   */
  private void playSound(int index) {
    if (midlet.musicOn) {
      if (index < 0 || index >= sounds.length || sounds[index] == null) {
        return;
      }
      if (currentPlayer != null &&
          currentPlayer.getState() == Player.STARTED) {
        try {
          currentPlayer.stop();
        } catch (MediaException mediaException) {
        }
      }
      if (sounds[index] instanceof Player) {
        currentPlayer = (Player) sounds[index];
        try {
          currentPlayer.start();
        } catch (MediaException mediaException) {
        }
      } else {
        short[] tone = (short[]) sounds[index];
        try {
          Manager.playTone(tone[0], tone[1], tone[2]);
        } catch (MediaException mediaException) {
        }
      }
    }
  }

  /**
   * Layout for a 128x160 screen: reelAreaWidth 64, rowHeight 16, reelLeft 32 and reelBaseY 96. The
   * progress bar in paintProgress uses these values.
   */
  public SlotCanvas(GMIDlet midlet) {
    DataInputStream dataIn = null;

    this.midlet = midlet;
    splashing = false;
    busy = false;
    reelAreaWidth = canvasWidth / 2;
    rowHeight = canvasHeight / 10;
    reelLeft = canvasWidth / 4;
    reelBaseY = canvasHeight / 2 + rowHeight;
    panel = new ImageLoader(midlet, reelAreaWidth);
    paylineHits = new boolean[5];
    screenState = 7;
    nextState = 4;
    // Images and sounds load in one try block. A failure at any step leaves the later images unset
    // and skips the rest of the sound table.
    try {
      betImage = Image.createImage("/bet");
      coinImage = Image.createImage("/coin");
      deskImage = Image.createImage("/desk");
      digitsImage = Image.createImage("/numbers");
      startImage = Image.createImage("/start");
      stopImage = Image.createImage("/stop");
      waitImage = Image.createImage("/wait");
      moveImage = Image.createImage("/mv");
      // "/snd" holds a count followed by length-prefixed MIDI clips
      dataIn = new DataInputStream(getClass().getResourceAsStream("/snd"));
      // readShort is signed, so the count and each clip length run up to 32767.
      short soundCount = dataIn.readShort();
      sounds = new Object[soundCount];
      for (int i = 0; i < soundCount; i++) {
        short len = dataIn.readShort();
        byte[] data = new byte[len];
        dataIn.readFully(data, 0, len);
        InputStream is = null;
        // Each clip is realized and prefetched here so that start() in playSound is quick. A clip
        // that fails stays null, and playSound skips it.
        try {
          is = new ByteArrayInputStream(data);
          Player player = Manager.createPlayer(is, "audio/midi");
          player.realize();
          player.prefetch();
          sounds[i] = player;
        } catch (Exception e) {
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException ex) {
            }
          }
        }
        // Yields between clips so other threads get time during a long load.
        Thread.yield();
      }
    } catch (Exception e) {
    } finally {
      if (dataIn != null) {
        try {
          dataIn.close();
        } catch (Exception e) {
        }
      }
    }
    reels = new SlotReel[3];
    reels[0] = new SlotReel(10, 35, 22, 35);
    reels[1] = new SlotReel(45, 35, 22, 35);
    reels[2] = new SlotReel(78, 35, 22, 35);
  }

  /**
   * Each state redraws only its own region, apart from state 1, which first draws the whole desk.
   * States: 0 status, 1 full game, 2 reels, 3 start button, 4 holds, 5 progress, 6 panel, 7
   * splash.
   */
  public void paint(Graphics g) {
    switch (screenState) {
      case 0:
        paintStatus(g);
        break;
      case 1:
        g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        paintStatus(g);
        paintPaylines(g);
        paintHoldButtons(g);
        break;
      case 2:
        paintPaylines(g);
        break;
      case 3:
        paintStartButton(g);
        break;
      case 4:
        paintHoldButtons(g);
        break;
      case 5:
        paintProgress(g);
        break;
      case 6:
        paintPanel(g);
        break;
      case 7:
        paintSplash(g);
        break;
      default:
        break;
    }
  }

  /**
   * Resets the round before looping. Each pass handles a pending key, dispatches on nextState and
   * then sleeps 200 ms.
   */
  public void run() {
    hold0 = false;
    hold1 = false;
    hold2 = false;
    for (int i = 0; i < 5; ++i) {
      paylineHits[i] = false;
    }
    blinkPhase = false;
    canHold = false;
    stopRequested = false;
    payFactor = 0;
    animFrame = 0;
    singleLine = true;
    winnings = 0;
    coins = 0;
    bet = 1;
    int idleTime = 0;
    // gameThread doubles as the loop's run flag; requestStop, a lost game or a finished load set
    // it to null.
    gameThread = Thread.currentThread();
    int keyIntervals = 200;
    while (gameThread != null) {
      if (keyPending) {
        idleTime = 0;
        keyPending = false;
        handleKey(lastKey);
      }
      // While splashing, nothing is dispatched and idleTime does not grow.
      if (!splashing) {
        if (screenState != 6) {
          // After 150 passes with no key (at least 30 s at 200 ms each), the demo starts, unless
          // the message panel is showing.
          if (idleTime >= 150) {
            nextState = 3;
          }
        }
        // State 1 has no case, so the loop just waits for keys.
        switch (nextState) {
          // Runs panel on its own thread and repaints every 20 ms so the progress bar and spinner
          // move. It then shows either an alert or the slot list, and the loop ends.
          case 0:
            panel.progress = 0;
            screenState = 5;
            repaint();
            serviceRepaints();
            sleep(120);
            Thread t = new Thread(panel);
            t.start();
            while (t.isAlive()) {
              repaint();
              serviceRepaints();
              sleep(20);
            }
            if (!panel.statusText.equals("")) {
              midlet.showAlert(panel.statusText, midlet.mainMenu);
            } else {
              midlet.showSlotList(panel.names, panel.icons, false);
            }
            gameThread = null;
            break;
          // Loads as in state 0. If statusText equals strings[2], it is shown over this canvas and
          // play goes on. Any other non-empty text ends the thread at once, skipping the stopGame
          // call after the loop.
          case 2:
            panel.progress = 0;
            screenState = 5;
            repaint();
            serviceRepaints();
            sleep(120);
            t = new Thread(panel);
            t.start();
            while (t.isAlive()) {
              repaint();
              serviceRepaints();
              sleep(20);
            }
            String text = panel.statusText;
            if (!text.equals("")) {
              if (!text.equals(midlet.strings[2])) {
                midlet.showAlert(text, null);
                gameThread = null;
                return;
              }
              midlet.showAlert(text, this);
            }
            // With no starting amount from beginRound(), credits come from panel.startCredit after
            // loading.
            if (useDefaultCredit) {
              credits = panel.startCredit;
            }
            // The first bet is taken as play starts; a start credit of 100 with bet 1 leaves 99.
            credits -= bet;
            nextState = 1;
            if (midlet.messagesOn) {
              showMessage(midlet.strings[13], false);
            } else {
              screenState = 1;
              repaint();
            }
            break;
          // autoPlay returns only once a key is pending, with credits and bet restored.
          case 3:
            autoPlay();
            idleTime = 0;
            nextState = 1;
            break;
          // Shows the splash for 5 s with splashing set, so keyPressed drops all keys. The loop
          // then ends and the main menu opens.
          case 4:
            System.out.println("kreslim splash");
            splashing = true;
            screenState = 7;
            repaint();
            sleep(5000);
            gameThread = null;
            midlet.showMainMenu();
            nextState = 1;
            splashing = false;
            break;
          default:
            break;
        }
        ++idleTime;
      }
      sleep(keyIntervals);
    }
    stopGame();
  }


  /**
   * Closes any previous melody player, then starts the named resource as audio/iMelody. A missing
   * resource or player error is printed and ignored.
   */
  private void playMelody(String name) {
    System.out.println("Prehravam soubor:" + name);
    Player p = null;
    try {
      // Only the latest melody's player is kept, so each showNotify does not add one.
      if (melodyPlayer != null) {
        melodyPlayer.close();
      }
      InputStream inputStream =
          getClass().getResourceAsStream(name);
      p = Manager.createPlayer(inputStream,
                               "audio/iMelody");
      melodyPlayer = p;
      p.prefetch();
      p.start();
    } catch (Exception myException) {
      System.out.println(myException.toString());
    }
  }

  /**
   * Each time the canvas is shown, it plays one of two melodies chosen by vibrateOn. If a menu
   * left splashing set, it returns to the game screen unless the panel or splash is up.
   */
  public void showNotify() {
    if (midlet.vibrateOn) {
      playMelody("/b-on");
    } else {
      playMelody("/b-off");
    }
    if (splashing) {
      if (screenState != 6 && screenState != 7) {
        screenState = 1;
        splashing = false;

      }
    }
  }

  /**
   * Releasing key 6 ends the coin-transfer loop that handleKey runs on the game thread.
   */
  public void keyReleased(int key) {
    if (key == KEY_NUM6) {
      stopRequested = true;
    }
  }

  public void keyPressed(int key) {
    if (splashing || busy) {
      // While blocked, a key gets through only if it is 0 or 22 and the panel is showing.
      if ((key != KEY_NUM0 && key != 22) || screenState != 6) {
        return;
      }
    }
    // Pressing 6 clears any stale stop flag, so the new transfer runs until this key is released.
    if (key == KEY_NUM6) {
      stopRequested = false;
    }
    lastKey = key;
    keyPending = true;
  }

  /**
   * Runs on the game thread, so the sleeps and loops here hold up the run loop, not the event
   * thread.
   */
  private void handleKey(int key) {
    // The displays hold five digits (two for thousands, three below), so balances over 99000 end
    // the game with an alert.
    if (credits > 99000 || coins > 99000) {
      midlet.showAlert(midlet.strings[26], midlet.mainMenu);
      gameThread = null;
      return;
    }
    switch (key) {
      // Spin: changeBet(1) shows the start button without charging, the reels spin, and the mode
      // decides how the result is scored. Holds are cleared afterwards, whether the spin won or
      // lost.
      case -5:
      case KEY_NUM5:
        if (screenState == 5) {
          return;
        }
        playSound(0);
        busy = true;
        changeBet(1);
        spinReels();
        if (!singleLine) {
          evaluateHolds();
        } else {
          evaluateSpin();
        }
        hold0 = hold1 = hold2 = false;
        busy = false;
        keyPending = false;
        break;
      // Opens the game menu; splashing stays set until showNotify or key 0 clears it.
      case 22:
        if (screenState == 5) {
          return;
        }
        splashing = true;
        midlet.showGameMenu();
        break;
      // Toggles the message panel, but opens it only when messages are enabled.
      case KEY_NUM0:
        playSound(0);
        if (screenState == 6) {
          screenState = 1;
          splashing = false;
        } else {
          if (midlet.messagesOn) {
            showMessage = false;
            screenState = 6;
            splashing = true;
          }
        }
        repaint();
        break;
      // A hold can be added only while canHold is true, and toggleHold then recomputes canHold so
      // that at most two reels are held.
      case KEY_NUM1:
        if (canHold || hold0) {
          hold0 = !hold0;
          toggleHold();
        }
        break;
      case KEY_NUM2:
        if (canHold || hold1) {
          hold1 = !hold1;
          toggleHold();
        }
        break;
      case KEY_NUM3:
        if (canHold || hold2) {
          hold2 = !hold2;
          toggleHold();
        }
        break;
      case KEY_NUM4:
        playSound(0);
        if (screenState == 6) {
          break;
        }
        // Five-line mode moves 5 coins into the bet when there are more than 5. Past 32, the bet
        // drops to 7 and the rest goes back to coins: bet 32 with 10 coins gives bet 37 and coins
        // 5, then coins 35 and bet 7.
        if (!singleLine) {
          screenState = 3;
          if (coins > 5) {
            coins -= 5;
            bet += 5;
            if (bet > 32) {
              coins += bet - 7;
              bet = 7;
            }
          }
          betPressed = true;
          repaint();
          sleep(500);
          repaint();
          serviceRepaints();

        } else {
          changeBet(0);
        }
        break;
      // Moves one coin into credits every 20 ms until key 6 is released or coins run out. Below 5
      // coins, play falls back to single-line mode with bet 1.
      case KEY_NUM6:
        while (!stopRequested) {
          if (coins <= 0) {
            stopRequested = false;
            break;
          }
          playSound(1);
          coins -= 1;
          credits += 1;
          screenState = 0;
          repaint();
          sleep(20);
          if (coins < 5) {
            bet = 1;
            singleLine = true;
            screenState = 1;
            repaint();
            serviceRepaints();
          }
        }
        stopRequested = false;
        break;
      case KEY_NUM7:
        playSound(2);
        // Leaving five-line mode returns bet minus 2 to coins and 2 to credits. With bet 7 that is
        // 5 coins and 2 credits, the same amounts that entering the mode takes.
        if (!singleLine) {
          coins += bet - 2;
          credits += 2;
          bet = 1;
          singleLine = true;
          screenState = 1;
          repaint();
        } else if (coins > 5 && credits > 2) {
          bet = 7;
          coins -= 5;
          credits -= 2;
          screenState = 1;
          singleLine = false;
          repaint();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Interruption is ignored; the sleep just ends early.
   */
  private void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
    }
  }

  private void spinReels() {
    int reel = 0;
    int firstCycles;
    Random rnd = new Random(System.currentTimeMillis());
    // Gives 6 to 11 cycles. Each unheld reel gets one more cycle than its index, so with 8 the
    // reels stop after 8, 9 and 10 cycles, from left to right.
    firstCycles = 6 + Math.abs(rnd.nextInt() % 6);
    if (!hold0) {
      reel = 0;
      reels[0].startSpin(firstCycles);
    } else {
      reels[0].startSpin(0);
    }
    if (!hold1) {
      reel = 1;
      reels[1].startSpin(firstCycles + reel);
    } else {
      reels[1].startSpin(0);
    }
    if (!hold2) {
      reel = 2;
      reels[2].startSpin(firstCycles + reel);
    } else {
      reels[2].startSpin(0);
    }
    screenState = 2;
    // Waits on the highest-numbered unheld reel, which spins longest. If all reels are held, reel
    // stays 0. Every reel is updated on each pass.
    while (reels[reel].isSpinning()) {
      reels[0].updateSpin();
      reels[1].updateSpin();
      reels[2].updateSpin();
      repaint();
      serviceRepaints();
      Thread.yield();
    }
  }

  /**
   * Counts winnings into coins with a 20 ms step per unit. Above 150 it counts in tens: 237 puts 7
   * into coins at once, then takes 23 steps of 10.
   */
  private void collectWinnings() {
    screenState = 0;
    repaint();
    sleep(500);
    int oddCents = 0;
    int scale = 1;
    int amount;
    if (winnings > 150) {
      amount = winnings / 10;
      oddCents = winnings % 10;
      coins += oddCents;
      winnings -= oddCents;
      scale = 10;
    } else {
      amount = winnings;
    }
    int gap = 0;
    // The coin stack loses one coin every gap steps; amount 23 with payFactor 4 gives gap 5. When
    // gap is 0, the counter goes negative and never hits 0, so the stack stays unchanged.
    if (payFactor != 0) {
      gap = amount / payFactor;
    }
    int counter = gap;
    playSound(1);
    for (int i = 0; i < amount; ++i) {
      coins += scale;
      winnings -= scale;
      if (--counter == 0) {
        --payFactor;
        counter = gap;
      }
      repaint();
      sleep(20);
    }
    playSound(1);
    for (int i = 0; i < 5; ++i) {
      paylineHits[i] = false;
    }
  }

  /**
   * Scores only the middle line, paying bet times the line value; a loss takes the bet from
   * credits, or from coins through chargeBet.
   */
  private void evaluateSpin() {
    winnings = bet * scoreLine(reels[0].currentSymbol(),
                               reels[1].currentSymbol(),
                               reels[2].currentSymbol());
    if (winnings > 0) {
      paylineHits[1] = true;
      int temp = winnings;
      collectWinnings();
      canHold = false;
      showMessage(midlet.strings[10] +
                  temp, false);
    } else {
      if (credits > bet) {
        credits -= bet;
      } else {
        chargeBet(bet);
      }
      // Holds cannot be used on two spins in a row: canHold comes back only after a spin with no
      // reel held.
      if (hold0 || hold1 || hold2) {
        canHold = false;
      } else {
        canHold = true;
      }
      hold0 = hold1 = hold2 = false;
      screenState = 1;
      repaint();
      serviceRepaints();
    }
  }

  /**
   * Scores five lines (rows 0 to 2 and the two diagonals), each paying bet/3 times its value, so
   * bet 7 pays 2 per unit. With singleLine false, the leading-zero rule in scoreLine does not
   * apply.
   */
  private void evaluateHolds() {
    int bestWinnings = 0;
    int lineWinnings = bet / 3;
    int payout = 0;
    winnings = lineWinnings * scoreLine(reels[0].previousSymbol(),
                                        reels[1].previousSymbol(),
                                        reels[2].previousSymbol());
    // Collects the payFactor that scoreLine left for each line; the sum is capped at 15.
    payout += payFactor;
    // The total only grows when the line just scored paid, so each mark means that line won.
    if (winnings > bestWinnings) {
      bestWinnings = winnings;
      paylineHits[0] = true;
    }
    winnings += lineWinnings * scoreLine(reels[0].currentSymbol(),
                                         reels[1].currentSymbol(),
                                         reels[2].currentSymbol());
    payout += payFactor;
    if (winnings > bestWinnings) {
      bestWinnings = winnings;
      paylineHits[1] = true;
    }
    winnings += lineWinnings * scoreLine(reels[0].nextSymbol(),
                                         reels[1].nextSymbol(),
                                         reels[2].nextSymbol());
    payout += payFactor;
    if (winnings > bestWinnings) {
      bestWinnings = winnings;
      paylineHits[2] = true;
    }
    winnings += lineWinnings * scoreLine(reels[0].previousSymbol(),
                                         reels[1].currentSymbol(),
                                         reels[2].nextSymbol());
    payout += payFactor;
    if (winnings > bestWinnings) {
      bestWinnings = winnings;
      paylineHits[3] = true;
    }
    winnings += lineWinnings * scoreLine(reels[0].nextSymbol(),
                                         reels[1].currentSymbol(),
                                         reels[2].previousSymbol());
    payout += payFactor;
    if (winnings > bestWinnings) {
      paylineHits[4] = true;
    }
    if (payout > 15) {
      payout = 15;
    }
    payFactor = payout;
    if (winnings > 0) {
      int win = winnings;
      collectWinnings();
      canHold = false;
      showMessage(midlet.strings[10] +
                  win, false);
      chargeBet(2);
    } else {
      int before = credits;
      // With fewer than 5 coins, play drops to single-line mode with bet 1 and one credit is
      // taken.
      if (coins < 5) {
        bet = 1;
        if (before == credits) {
          --credits;
        }
        singleLine = true;
        screenState = 1;
        repaint();
        serviceRepaints();
        return;
      }
      if (coins < bet - 2) {
        bet = 7;
      }
      // Charges bet minus 2 coins plus 2 credits (5 coins and 2 credits at bet 7). If coins cannot
      // cover it, the bet first resets to 7.
      coins -= bet - 2;
      credits -= 2;
      chargeBet(2);
      if (hold0 || hold1 || hold2) {
        canHold = false;
      } else {
        canHold = true;
      }
      hold0 = hold1 = hold2 = false;
      screenState = 1;
      repaint();
      serviceRepaints();
    }
  }

  /**
   * Only acts when credits are at or below amount. With at least 10 coins it moves 10 in and
   * charges amount, so credits 1, coins 20 and amount 2 give credits 9 and coins 10. With fewer
   * coins, it moves them all, or ends the game once credits go negative.
   */
  private void chargeBet(int amount) {
    if (credits <= amount) {
      if (coins >= amount) {
        if (coins >= 10) {
          credits += 10 - amount;
          coins -= 10;
          if (coins > 5) {
            screenState = 0;
          } else {
            singleLine = true;
            screenState = 1;
          }
        } else {
          credits += coins;
          coins = 0;
          singleLine = true;
          screenState = 1;
        }
      } else {
        bet = 1;
        --credits;
        if (credits < 0) {
          midlet.showAlert(midlet.strings[19], midlet.mainMenu);
          gameThread = null;
          return;
        }
        singleLine = true;
        screenState = 1;
      }
      repaint();
      serviceRepaints();
    }
  }

  /**
   * Any two holds clear canHold, so a third reel cannot be held; the hold buttons repaint via
   * state 4.
   */
  private void toggleHold() {
    playSound(0);
    screenState = 4;
    if (hold0 && hold1) {
      canHold = false;
    } else if (hold0 && hold2) {
      canHold = false;
    } else if (hold1 && hold2) {
      canHold = false;
    } else {
      canHold = true;
    }
    repaint();
  }

  /**
   * Returns the line's multiplier and sets payFactor as a side effect. A triple pays from 25
   * (symbol 0) up to 150 (symbol 9).
   */
  public int scoreLine(int sym0, int sym1, int sym2) {
    payFactor = 0;
    if (sym0 == sym1 && sym1 == sym2) {
      switch (sym0) {
        case 0:
          payFactor = 3;
          return 25;
        case 1:
        case 2:
        case 3:
          payFactor = 4;
          return 50;
        case 4:
          payFactor = 5;
          return 60;
        case 5:
          payFactor = 6;
          return 70;
        case 6:
          payFactor = 8;
          return 80;
        case 7:
          payFactor = 9;
          return 90;
        case 8:
          payFactor = 10;
          return 100;
        case 9:
          payFactor = 11;
          return 150;
        default:
          break;
      }
    }
    // In single-line mode only, a 0 on the first reel pays 5, or 10 if the second reel is also 0.
    // For 0,0,3 at bet 2, evaluateSpin pays 20.
    if (sym0 == 0 && singleLine) {
      if (sym1 == 0) {
        payFactor = 2;
        return 10;
      }
      payFactor = 1;
      return 5;
    }
    // Any mix of symbols 6, 7 and 8 pays 80. Triples of those symbols were already scored above.
    if ( (sym0 == 6 || sym0 == 7 || sym0 == 8)
        && (sym1 == 6 || sym1 == 7 || sym1 == 8) &&
        (sym2 == 6 || sym2 == 7 || sym2 == 8)) {
      payFactor = 7;
      return 80;
    }
    return 0;
  }

  /**
   * how 0 raises the bet by one credit and wraps from 3 back to 1 with a 3-credit refund. Bet 3
   * with 5 credits gives credits 4 and bet 4, then credits 7 and bet 1. Two repaints 500 ms apart
   * let the start button blink.
   */
  private void changeBet(int how) {
    screenState = 3;
    if (how == 0) {
      betPressed = true;
      if (credits > 0) {
        --credits;
        ++bet;
        if (bet > 3) {
          credits += 3;
          bet = 1;
        }
      }
    } else {
      betPressed = false;
    }
    repaint();
    sleep(500);
    repaint();
    serviceRepaints();
  }

  private void showMessage(String text, boolean persist) {
    // Messages show only when messagesOn is set. This blocks the calling thread for 2 s.
    if (!midlet.messagesOn) {
      return;
    }
    message = text;
    showMessage = true;
    splashing = true;
    screenState = 6;
    repaint();
    serviceRepaints();
    sleep(2000);
    showMessage = false;
    // With persist true, the panel stays up and splashing stays set after the wait.
    if (!persist) {
      busy = false;
      splashing = false;
      screenState = 1;
    }
    repaint();
  }

  /**
   * Once betPressed is set, paintStatus changes the clip, so the clip is set again before the bet
   * image is drawn.
   */
  private void paintStartButton(Graphics g) {
    g.setClip(84, 98, 40, 19);
    if (deskImage != null) {
      g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (!blinkPhase) {
      if (betPressed) {
        paintStatus(g);
        if (betImage != null) {
          g.setClip(84, 98, 40, 19);
          g.drawImage(betImage, 84, 98,
                      Graphics.TOP | Graphics.LEFT);
        }
      } else if (startImage != null) {
        g.drawImage(startImage, 106, 98, Graphics.TOP | Graphics.LEFT);
      }
    }
    blinkPhase = !blinkPhase;
  }

  /**
   * Reads the splash resource on every paint; if it is missing, the screen is left black.
   */
  private void paintSplash(Graphics g) {
    Image splashImage = null;
    try {
      splashImage = Image.createImage("/splash");
    } catch (Exception ex) {
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    if (splashImage != null) {
      g.drawImage(splashImage, canvasWidth >> 1, canvasHeight >> 1,
                  Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  /**
   * Each number is split into thousands and the rest: credits 12345 draws 12 at x 20 and 345 at x
   * 37.
   */
  private void paintStatus(Graphics g) {
    g.setClip(20, 12, 86, 7);
    if (deskImage != null) {
      g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    drawNumber(g, digitsImage, (credits / 1000), 2, 20, 12, 1, true);
    drawNumber(g, digitsImage, (credits % 1000), 3, 37, 12, 1, true);

    drawNumber(g, digitsImage, (bet), 2, 65, 12, 1, true);

    drawNumber(g, digitsImage, (winnings / 1000), 2, 82, 12, 1, true);
    drawNumber(g, digitsImage, (winnings % 1000), 3, 99, 12, 1, true);

    g.setClip(6, 97, 46, 14);
    if (!singleLine) {
      if (moveImage != null) {
        g.drawImage(moveImage, 6, 97, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      if (deskImage != null) {
        g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    }
    drawNumber(g, digitsImage, (coins / 1000), 2, 32, 106, 1, true);
    drawNumber(g, digitsImage, (coins % 1000), 3, 49, 106, 1, true);

    g.setClip(106, 10, 17, 85);
    if (deskImage != null) {
      g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // Stacks one coin per payFactor unit, 5 pixels apart upward from y 82; 15 coins reach y 12,
    // inside the column clip.
    for (int i = 0; i < payFactor; ++i) {
      if (coinImage != null) {
        g.drawImage(coinImage, 106, 82 - i * 5, Graphics.TOP | Graphics.LEFT);
      }
    }
    paintPaylines(g);
  }

  /**
   * Draws a stop marker over each held reel within one clipped strip.
   */
  private void paintHoldButtons(Graphics g) {
    if (stopImage == null) {
      return;
    }
    g.setClip(9, 86, 90, 10);
    if (deskImage != null) {
      g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (hold0) {
      g.drawImage(stopImage, 9, 86, Graphics.TOP | Graphics.LEFT);
    }
    if (hold1) {
      g.drawImage(stopImage, 42, 86, Graphics.TOP | Graphics.LEFT);
    }
    if (hold2) {
      g.drawImage(stopImage, 76, 86, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void paintPaylines(Graphics g) {
    // Five-line mode clips a taller area so the diagonals from y 25 to 80 are redrawn.
    if (!singleLine) {
      g.setClip(10, 25, 90, 55);
    } else {
      g.setClip(10, 35, 90, 35);
    }
    if (deskImage != null) {
      g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(255, 0, 0);
      for (int i = 0; i < 60; i += 20) {
        if (paylineHits[i / 20]) {
          g.drawLine(10, 32 + i, 100, 32 + i);
        }
      }
      if (paylineHits[3]) {
        g.drawLine(10, 25, 100, 80);
      }
      if (paylineHits[4]) {
        g.drawLine(10, 80, 100, 25);
      }
    }
    reels[0].paint(g);
    reels[1].paint(g);
    reels[2].paint(g);
  }

  /**
   * The first frame clears the whole screen; later frames redraw only the reel area. The black bar
   * is panel.progress pixels wide.
   */
  private void paintProgress(Graphics g) {
    if (animFrame == 0) {
      g.setClip(0, 0, canvasWidth, canvasHeight);
    } else {
      g.setClip(reelLeft, reelTop, reelAreaWidth, rowHeight * 4);
    }
    if (deskImage != null) {
      g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(253, 253, 0);
    g.fillRect(reelLeft - 3, reelBaseY - 3, reelAreaWidth + 6, rowHeight + 6);
    g.setColor(0, 0, 0);
    g.drawRect(reelLeft - 2, reelBaseY - 2, reelAreaWidth + 3, rowHeight + 3);
    g.fillRect(reelLeft, reelBaseY, panel.progress, rowHeight);
    if (waitImage != null) {
      // The wait image is a vertical strip of 5 frames, and animFrame chooses the one shown.
      drawDigit(g, waitImage, spinnerX, reelTop, 1, 5, 0, animFrame);
    }
    if (++animFrame >= 5) {
      animFrame = 0;
    }
  }

  private void paintPanel(Graphics g) {
    if (deskImage != null) {
      g.drawImage(deskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // Passes the sum of credits, bet and coins to the panel.
    panel.paint(g, credits + bet + coins, message, showMessage);
  }

  /**
   * Runs after the run loop ends and leaves the progress screen up.
   */
  private void stopGame() {
    screenState = 5;
    panel.clear();
  }

  /**
   * Treats img as a grid of nFrames columns and totalLines rows. It clips to one cell, shifts the
   * image so the chosen cell lands at x,y, then restores the full clip.
   */
  private void drawDigit(Graphics g, Image img, int x, int y, int nFrames,
                         int totalLines, int frame, int line) {
    int frameWidth = img.getWidth() / nFrames;
    int lineHeight = img.getHeight() / totalLines;
    g.setClip(x, y, frameWidth, lineHeight);
    g.drawImage(img, x - (frame * frameWidth),
                y - (line * lineHeight),
                Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, canvasWidth, canvasHeight);
  }

  /**
   * The digit image holds 11 cells: 0 to 9, and cell 10 as a blank. Digits are drawn from least
   * significant leftward, with the first one ending at x and an extra gap after every third. fill
   * gives leading zeros, so 45 in three digits draws 045. Negative numbers draw blanks.
   */
  private void drawNumber(Graphics g, Image img, int n, int digits, int x,
                          int y, int gap, boolean fill) {
    int frameW = img.getWidth() / 11;
    x -= frameW;
    for (int i = 0; i < digits; i++) {
      int val = 10;
      if (n > 0) {
        val = n % 10;
      } else if (n == 0) {
        if (fill || i == 0) {
          val = 0;
        }
      }
      drawDigit(g, img, x, y, 11, 1, val, 0);
      x -= frameW + (((i + 1) % 3 == 0) ? gap * 2 : gap);
      n /= 10;
    }
  }

  /**
   * Demo: picks one of four random actions until a key arrives. Spins here are never scored, and
   * the saved credits and bet are restored at the end.
   */
  private void autoPlay() {
    int savedCredits = credits;
    int savedBet = bet;
    while (!keyPending) {
      int action;
      Random rnd = new Random(System.currentTimeMillis());
      action = Math.abs(rnd.nextInt() % 4);
      switch (action) {
        case 0:
          changeBet(0);
          break;
        case 1:
          changeBet(1);
          spinReels();
          break;
        case 2:
          sleep(500);
          toggleHold();
          hold0 = true;
          sleep(500);
          toggleHold();
          hold0 = false;
          toggleHold();
          hold1 = true;
          sleep(500);
          toggleHold();
          hold1 = false;
          toggleHold();
          hold2 = true;
          sleep(500);
          toggleHold();
          hold2 = false;
          toggleHold();
          break;
        // Animates the coin stack up to 15 and back down.
        case 3:
          screenState = 0;
          while (payFactor < 15) {
            ++payFactor;
            repaint();
            sleep(20);
          }
          while (payFactor >= 0) {
            --payFactor;
            repaint();
            sleep(20);
          }
          break;
        default:
      }
      sleep(100);
    }
    nextState = 1;
    screenState = 0;
    keyPending = false;
    credits = savedCredits;
    bet = savedBet;
    repaint();
  }

  public String[] getLabels() {
    return panel.getAllNames();
  }

  public byte[][] getIcons() {
    return panel.icons;
  }

  /**
   * A positive amount sets credits now; otherwise the run loop takes them from panel.startCredit
   * after loading.
   */
  public void beginRound(String slot, boolean useNetwork, int amount) {
    if (amount > 0) {
      credits = amount;
      useDefaultCredit = false;
    } else {
      useDefaultCredit = true;
    }
    // An empty slot name selects state 0, which ends with the server's slot list or an alert.
    // Otherwise state 2 loads and then plays.
    if (slot.equals("")) {
      nextState = 0;
    } else {
      nextState = 2;
      panel.configure(slot, useNetwork);
    }
  }

  /**
   * The run loop notices on its next check, then calls stopGame.
   */
  public void requestStop() {
    gameThread = null;
  }
}
