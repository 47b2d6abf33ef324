package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveSlot {
    private String name;
    // the saved game; Clock's slot lists read the level, area and play time in it
    byte[] record;
    private boolean ready;

    // one record store per slot; record 1 holds the hero's saved game
    public static SaveSlot open(String name, int size) {
        SaveSlot slot = new SaveSlot();
        slot.name = name;
        slot.record = new byte[size];
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                // The slot counts as ready only once record 1 has been read into the buffer.
                store.getRecord(1, slot.record, 0);
                slot.ready = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slot;
    }

    public final boolean isReady() {
        return ready;
    }

    // mode 0: restore the game held in this slot
    public final void setMode(int mode) {
        if (mode == 0) {
            Actor.player.loadState(record);
            // Hours are little-endian in bytes 20..21 and minutes are in byte 22.
            GameScreen.setPlayTime(DataReader.bytesToInt(record, 20, 2), record[22]);
        }
    }

    // bytes 20-22, which Hero.saveState leaves free, keep the play time; false when the store refused
    // the game, which the slot then keeps as it was
    public final boolean write(byte[] data) {
        // A copy is kept so a failed store write can put the record back as it was.
        byte[] old = new byte[record.length];
        System.arraycopy(record, 0, old, 0, record.length);
        // Data longer than the record is cut off; shorter data leaves the old tail bytes in place.
        System.arraycopy(data, 0, record, 0, Math.min(data.length, record.length));
        GameScreen.updatePlayTime();
        // Hours go low byte first. For example, 300 h is stored as 0x2C, 0x01.
        record[20] = (byte) GameScreen.getPlayHours();
        record[21] = (byte) (GameScreen.getPlayHours() >> 8);
        record[22] = (byte) GameScreen.getPlayMinutes();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1; later writes overwrite it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            ready = true;
            return true;
        } catch (Exception e) {
            System.arraycopy(old, 0, record, 0, old.length);
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
