package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.List;

/**
 * Compact {x,y,z} coordinate offset stored as bytes
 */
final class ByteOffset {
	/**
	 * Each coordinate is 0..RADIUS_MAX, so a byte holds it; the mirroring into other octants
	 * happens elsewhere.
	 */
	final byte x, y, z;
	ByteOffset(byte x, byte y, byte z)
	{
		this.x=x; this.y=y; this.z=z;
	}
	/**
	 * The casts keep only the low eight bits, so a value outside -128..127 wraps; computeOffsets
	 * passes only 0..RADIUS_MAX through this constructor.
	 */
	ByteOffset(int x, int y, int z)
	{
		this.x=(byte)x; this.y=(byte)y; this.z=(byte)z;
	}

	// Format: [distance from center][offsets at that distance]
	protected static volatile List<List<ByteOffset>> offsets = new ArrayList<List<ByteOffset>>();
	protected static final int RADIUS_MAX = 16;

	/**
	 * Grows the shared table only when the radius is larger than before; a smaller or equal radius
	 * returns at once. The result is capped at RADIUS_MAX, so each coordinate fits in a byte.
	 */
	protected static synchronized void computeOffsets(int radius)
	{
		radius = ensureValidRadius(radius);
		// Shells 0..rMin-1 are already built, so the table only grows; a radius equal to rMin
		// still adds shell rMin.
		int rMin = offsets.size();
		if(radius < rMin)
			return;

		List<List<ByteOffset>> offsets = new ArrayList<List<ByteOffset>>(radius + 1);
		// The old shell lists are shared, and nothing is added to them below because r < rMin is
		// skipped, so readers of the old table see them unchanged.
		for(int i=0; i < rMin; ++i)
			offsets.add( ByteOffset.offsets.get(i) );
		for(int i = rMin; i <= radius; ++i)
			offsets.add( new ArrayList<ByteOffset>() );

		// Only the positive octant is stored; computeDetectionScore mirrors each offset into all eight
		int yOpt = radius;	// can't exceed radius
		// From an empty table with radius 1, shell 1 gets seven offsets: each of x, y and z is 0
		// or 1, except (0,0,0).
		for(byte x=0; x <= radius; ++x) {
			int zOpt = radius;	//can't exceed radius
			for(int y=0; y <= yOpt; ++y)
			{
				// Offsets closer than rMin are already in the reused lists
				int z=0;
				// Offsets with r < rMin are skipped below anyway. Since sqrt(x²+y²+z²) >=
				// (x+y+z)/sqrt(3), starting z at rMin-(x+y) only skips points well inside rMin.
				if(x + y < rMin)
					z = rMin - (x + y);

				for(; z <= zOpt; ++z)
				{
					// Truncating the root puts each point in the shell of its integer distance;
					// e.g. (1,1,1) has root 1.73 and lands in shell 1.
					int r = (int) Math.sqrt(x*x + y*y + z*z);
					// Shells up to rMin-1 already exist from the earlier call. With rMin 0 this
					// also skips the center (0,0,0), which the caller scores on its own.
					if(r < rMin || r == 0)
						continue;
					if(r <= radius) {
						List<ByteOffset> list = offsets.get(r);
						list.add(new ByteOffset(x, y, z));
						continue;
					}
					// Past the sphere's edge: no larger z fits for this or any higher y
					zOpt = z - 1;
					break;
				}
				if(zOpt < 0) {
					// No z fits at this y, so no higher y fits for this or later x
					yOpt = y - 1;
					break;
				}
			}
		}

		// The new list is built locally and published in one assignment, so a concurrent reader
		// sees either the old table or the complete new one.
		ByteOffset.offsets = offsets;
	}

	/**
	 * Clamps to 0..RADIUS_MAX; e.g. 20 gives 16 and -3 gives 0.
	 */
	protected static int ensureValidRadius(int radius) {
		if(radius > RADIUS_MAX)
			return RADIUS_MAX;
		else if (radius < 0)
			return 0;

		return radius;
	}
}
