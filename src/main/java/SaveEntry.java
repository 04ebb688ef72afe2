import java.io.DataInputStream;
import java.io.IOException;

/** An entry read from a data stream. */
public final class SaveEntry
{
	// Layout:
	// <byte> low 4 bits: type, bit 0x80: hidden flag
	// <int> text id of the label (-1: none)
	// <byte> number of piles (low 7 bits)
	// for each pile:
	// <byte> slot index
	// <byte> number of cards
	// <byte> number of open cards
	// for each card:
	// <byte> card code
	// -----
	// type 2:
	// <byte> number of values
	// for each value:
	// <int> value
	// type 3:
	// two bytes, skipped
	public int type;

	public boolean hidden;

	public int textId;

	public String label;

	public int[] slotIds;

	public Pile[] piles;

	public int[] values;

	public SaveEntry(DataInputStream dis) throws IOException
	{
		// readByte is signed, so a set 0x80 bit gives a negative value. Comparing the masked value
		// above 0 still detects it.
		int info = dis.readByte();
		type = info & 0xf;
		hidden = (info & 0x80) > 0;
		textId = dis.readInt();
		label = textId == -1 ? "<unknown>" : GameResources.readString(textId);
		int pileCount;
		if ((pileCount = dis.readByte() & 0x7f) > 0)
		{
			slotIds = new int[pileCount];
			piles = new Pile[pileCount];
			for (int ic = 0; ic < pileCount; ic++)
			{
				// header info
				int slotId = dis.readByte();
				// Card and open counts are signed bytes; a value of 128 or more reads as negative,
				// and new Pile then gets a negative size.
				int cardCount = dis.readByte();
				Pile pile = new Pile(cardCount);
				pile.setHiddenCount(dis.readByte());
				// codes
				for (int ii = 0; ii < cardCount; ii++)
				{
					pile.addCard(dis.readByte());
				}
				// store
				slotIds[ic] = slotId;
				piles[ic] = pile;
			}
		}
		// type-specific extra data
		switch(type)
		{
		case 1:
			break;
		case 2:
			readValues(dis);
			break;
		case 3:
			{
				// Type 3 carries two bytes that are not used but must be read so the stream stays
				// aligned for the next entry.
				dis.readByte();
				dis.readByte();
			}
			break;
		}
	}

	private void readValues(DataInputStream dis) throws IOException
	{
		int valLen = dis.readByte();
		values = new int[valLen];
		for (int ii = 0; ii < valLen; ii++)
		{
			values[ii] = dis.readInt();
		}
	}
}
