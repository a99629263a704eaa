/**
 * Plain mutable piece record; only type is set here, and the other fields start at 0.
 */
public final class Block {
	public int type;
	public int slot;
	public int x;
	public int y;
	public int extra;
	
	public Block(int type) {
		this.type = type;
	}
}
