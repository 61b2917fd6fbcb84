/*
 * Keeps a five-entry high-score table, plus the furthest level reached in each of two regions, in
 * three record stores that each use record 1 only. getInstance builds one shared instance, and its
 * constructor loads all three stores, creating empty placeholder records on first run so later
 * setRecord(1, ...) calls find them. addScore keeps the parallel name and score arrays ordered
 * highest first and writes them with saveScores. The two level savers write a region's reached
 * level only when it is not lower than the stored one. The score record is an int count followed
 * by that many pairs of UTF strings, each a name and a decimal score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreStore {
    private GameMidlet midlet;

    /**
     * Static, but the constructor resets it to empty.
     */
    public static String lastName = "";
    /**
     * Parallel to playerNames by index, with filled entries packed at the front.
     */
    public int[] scores = new int[5];
    /**
     * Number of filled entries; addScore recomputes it, and it is written as the first int of the
     * score record.
     */
    public byte scoreCount = 0;
    public String[] playerNames;
    private static ScoreStore instance;
    /**
     * Only the first call's midlet is used, and later calls return the same instance. The method
     * is synchronized, so concurrent first calls build only one instance.
     */
    public static synchronized ScoreStore getInstance(GameMidlet midlet) throws IOException, RecordStoreException {
        if (instance == null) {
            instance = new ScoreStore(midlet);
        }
        return instance;
    }

    private ScoreStore(GameMidlet midlet) throws IOException, RecordStoreException {
        this.playerNames = new String[5];
        this.lastName = "";
        this.midlet = midlet;
        loadScores();
    }

    /**
     * The catch below swallows every exception, so a failed load leaves the table partly or wholly
     * empty rather than failing construction.
     */
    private synchronized void loadScores() throws IOException, RecordStoreException {
        RecordStore recordStore = null;
        RecordStore recordStore1 = null;
        RecordStore recordStore2 = null;
        byte[] bytes = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("Ramayan_score", true);
            recordStore1 = RecordStore.openRecordStore("Ramayan_region1_levels", true);
            recordStore2 = RecordStore.openRecordStore("Ramayan_region2_levels", true);

            // A new store gets an empty record so record 1 exists for the level saver; an empty
            // record reads back as null, which the null check skips.
            if (recordStore1.getNumRecords() == 0) {
                recordStore1.addRecord(null, 0, 0);
            } else {
                bytes = recordStore1.getRecord(1);
                if (bytes != null) {
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                    this.midlet.storedLevels[0][0] = dataInputStream.readInt();
                }
            }

            if (recordStore2.getNumRecords() == 0) {
                recordStore2.addRecord(null, 0, 0);
            } else {
                bytes = recordStore2.getRecord(1);
                if (bytes != null) {
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                    this.midlet.storedLevels[1][0] = dataInputStream.readInt();
                }
            }

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(null, 0, 0);
            } else {
                bytes = recordStore.getRecord(1);
                if (bytes != null) {
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                    // The count is narrowed to a byte. A value above 5 would index past the
                    // arrays, and that exception is swallowed, keeping the entries read so far.
                    this.scoreCount = (byte) dataInputStream.readInt();
                    byte scoreCount = this.scoreCount;
                    int index = 0;

                    while (scoreCount-- > 0) {
                        this.playerNames[index] = dataInputStream.readUTF();
                        String scoreText = dataInputStream.readUTF();
                        // Scores are stored as decimal text, and a non-numeric string throws and
                        // ends the load the same way.
                        int scoreValue = Integer.parseInt(scoreText);
                        this.scores[index] = scoreValue;
                        index++;
                    }
                    // Count the filled entries, then sort them by descending score
                    index = 0;
                    // Counts filled slots up to the first null, stopping at 5 without reading past
                    // the end: names A, B, null give 2.
                    while (this.playerNames[index] != null && ++index != 5) {
                    }
                    // Names move with their scores so each pair stays together, and equal scores
                    // are not swapped.
                    for (int i = 0; i < index - 1; i++) {
                        for (int j = i + 1; j < index; j++) {
                            if (this.scores[j] > this.scores[i]) {
                                int tempScore = this.scores[i];
                                this.scores[i] = this.scores[j];
                                this.scores[j] = tempScore;
                                String tempName = this.playerNames[i];
                                this.playerNames[i] = this.playerNames[j];
                                this.playerNames[j] = tempName;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                }
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                    recordStore1.closeRecordStore();
                    recordStore2.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Writes only when the stored level is not above the reached one, so saved progress never goes
     * down, and equal values are rewritten. The store is opened without create, so it depends on
     * loadScores having made the store and its record 1. Open or write errors propagate after the
     * finally block closes the stream and store.
     */
    public final synchronized void saveRegion1Levels() throws IOException, RecordStoreException {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            if (this.midlet.storedLevels[0][0] <= GameMidlet.reachedLevels[0][0]) {
                dataOutputStream.writeInt(GameMidlet.reachedLevels[0][0]);
                this.midlet.storedLevels[0][0] = GameMidlet.reachedLevels[0][0];

                byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore = RecordStore.openRecordStore("Ramayan_region1_levels", false);
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }

        } finally {
            try {
                dataOutputStream.close();
            } catch (Exception ignore) {
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Same as saveRegion1Levels, but for the second region's store and slot.
     */
    public final synchronized void saveRegion2Levels() throws IOException, RecordStoreException {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            if (this.midlet.storedLevels[1][0] <= GameMidlet.reachedLevels[1][0]) {
                dataOutputStream.writeInt(GameMidlet.reachedLevels[1][0]);
                this.midlet.storedLevels[1][0] = GameMidlet.reachedLevels[1][0];

                byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore = RecordStore.openRecordStore("Ramayan_region2_levels", false);
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }

        } finally {
            try {
                dataOutputStream.close();
            } catch (Exception ignore) {
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * loadScores reads back exactly scoreCount pairs, so scoreCount must equal the number of
     * non-null names written here, in index order with null slots skipped.
     */
    public final synchronized void saveScores() throws IOException, RecordStoreException {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            dataOutputStream.writeInt(this.scoreCount);

            for (int i = 0; i < 5; ++i) {
                if (this.playerNames[i] != null) {
                    String name = this.playerNames[i];
                    // Written as text to match the Integer.parseInt call on load.
                    String scoreText = Integer.toString(this.scores[i]);
                    dataOutputStream.writeUTF(name);
                    dataOutputStream.writeUTF(scoreText);
                }
            }

            byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore("Ramayan_score", false);
            recordStore.setRecord(1, byteArray, 0, byteArray.length);
        } finally {
            try {
                dataOutputStream.close();
            } catch (Exception ignore) {
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Recounts and resorts first. The new entry then either replaces the lowest entry of a full
     * table, only when strictly higher, or is appended to a table that is not full unless the same
     * name with the same score already exists. A full table with a score not above the lowest is
     * left unchanged but still saved.
     */
    public final synchronized void addScore(String playerName, int playerScore) {
        int count = 0;
        int maxEntries = 5;
        while (playerNames[count] != null && ++count != maxEntries) {
        }
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (scores[j] > scores[i]) {

                    int tempScore = scores[i];
                    scores[i] = scores[j];
                    scores[j] = tempScore;
                    String tempName = playerNames[i];
                    playerNames[i] = playerNames[j];
                    playerNames[j] = tempName;

                }
            }
        }
        scoreCount = (byte) count;
        boolean isDuplicate = false;
        // With scores 900, 700, 500, 300, 100 and a new 400, slot 4 becomes 400, and the loop
        // below swaps it past 300, giving 900, 700, 500, 400, 300.
        if (scoreCount == 5 && playerScore > scores[4]) {

            playerNames[4] = playerName;
            scores[4] = playerScore;
        } else if (scoreCount < 5) {

            for (int j = 0; j < 5; j++) {
                // A duplicate skips the append, and the loop below then starts at the existing
                // last entry, already in order, so nothing moves.
                if (playerNames[j] != null && playerNames[j].equals(playerName) && scores[j] == playerScore) {

                    isDuplicate = true;
                    break;
                }

            }
            if (!isDuplicate) {

                playerNames[scoreCount] = playerName;
                scores[scoreCount] = playerScore;
                scoreCount++;

            }
        }
        // keep the table highest first: move the new entry up past lower scores
        for (int i = scoreCount - 1; i > 0 && scores[i] > scores[i - 1]; i--) {
            int tempScore = scores[i];
            scores[i] = scores[i - 1];
            scores[i - 1] = tempScore;
            String tempName = playerNames[i];
            playerNames[i] = playerNames[i - 1];
            playerNames[i - 1] = tempName;
        }
        // Save failures are swallowed, and the in-memory table keeps the change either way.
        try {
            saveScores();
        } catch (Exception e) {

        }

    }

    /**
     * True while the table has an empty slot; otherwise only a score strictly above the lowest
     * qualifies, so a tie with last place fails, matching addScore's strict comparison. This
     * relies on the order addScore and loadScores leave: a full table ending in 100 rejects 100
     * and accepts 101.
     */
    public final boolean qualifiesForScore(int score) {
        for (int i = 0; i < playerNames.length; i++) {
            // Prints every slot, nulls included, to the console.
            System.out.println("player_name " + i + "   " + playerNames[i]);
        }
        int maxEntries = 5;
        int count = 0;
        while (this.playerNames[count] != null && ++count != maxEntries) {
        }
        // count - 1 is read only when count is 5, because the first test short-circuits, so it
        // never indexes -1.
        return count != maxEntries || score > this.scores[count - 1];
    }
}
