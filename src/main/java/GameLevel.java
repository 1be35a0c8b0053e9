import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

class GameLevel {
	
	byte cells[][];												// 2D grid (cell IDs)
	byte overlay[][];											// 2D grid (overlayed cell IDs)
	byte drawnCells[][];										// cell IDs currently drawn into the back buffer
	static byte hitCounts[][];									// hits left on vulnerable cells
	
	short spare[] = { 0 };
	
	int trapTimers[], trapCells[][];							// animated trap cells (timer & cell position)
	byte tileQueue[];											// tile 'hit' queue: (x, y, delay) triples
	int head, tail;
	byte collisionMask;											// collision mask of the last clip check
	
	static boolean hasSplitCells;								// set when the level holds overlay cells of type 21
	static boolean detonating;									// set when all charged cells are ready to go off
	static int detonationTimer;									// frame counter of the charged cells explosion
	static int bonusCooldown;									// frames before the bonus cell may end the level again
	
	SpriteSheet sheet;
	Sprite spriteRenderer;
	boolean dirty, rendered;									// re-rendering flags
	
	// cell IDs
	//
	static final int
		EMPTY		= 0,
		PATH		= 1,
		GEM			= 2,
		ROCK		= 3,
		VULNERABLE	= 4,
		TRAP		= 6,
		COLORED_0	= 12,
		COLORED_1	= 13,
		COLORED_2	= 14,
		COLORED_3	= 15,
		BLAST_H		= 20,
		BLAST_V		= 21,
		BLAST_T		= 22,
		DIAMOND		= 23,
		BOMB		= 24,
		ACTIVE_TRAP	= 25,
		DUET_TRAP	= 26,
		FAST_TRAP	= 27,
		BONUS_TRAP	= 28,
		BOMB_TRAP	= 29
		;		
	
	// cell coordinates & tile IDs of each 'block' of the car being checked against level blocks
	//
	byte carTile[] = { 0,0,0,0 };
	int cellX[] = { 0,0,0,0 }, cellY[] = { 0,0,0,0 };		
	int tile[] = { 0,0,0,0 },
		carZone[] = { 0,0,0,0 };
	byte min[] = { 0,0,0,0 };
	
	// 3x3 neighbourhood data
	//
	byte neighbourTile[] = { 0,0,0,0,0,0,0,0,0 };
	int neighbourX[] = { 0,0,0,0,0,0,0,0,0 },
		neighbourY[] = { 0,0,0,0,0,0,0,0,0 };
	
	// indices of the 3x3 neighbourhood cells forming each quadrant
	//
	byte topLeftCells[] = { 0,1,3,4 };
	byte topRightCells[] = { 2,1,5,4 };
	byte bottomLeftCells[] = { 6,7,3,4 };
	byte bottomRightCells[] = { 8,5,7,4 };
	
	int unitX[] = { 256,0,0 };
	
	// level coordinates & dimensions
	//
	static int worldX, worldY, width, height;
	static int timeLimit;
	static int cellCount = 0, existing, filledCount;
	
	// blast cell operations
	//
	static byte blast, blastSize;
	static byte blastX, blastY;
	
												  
	GameLevel()									// create object
	{
		sheet = SpriteSheet.sprites[18];
		spriteRenderer = new Sprite(sheet);

		// 256 ring slots plus 3, so a triple written at tail 255 uses indices 255..257 without
		// wrapping; tail advances by 3 modulo 256.
		tileQueue = new byte[259];
	}
	
	// reset the level information and read the level from the levels.dat file
	// (or generate a random one)
	//
	void loadLevel(int level)
	{
		for(int i=0; i < 4; i++)
			Player.sparkYA[i] = Player.sparkYB[i] = -1;
		
		existing		= 1;
		blast			= -1;
		hasSplitCells	= false;
		detonating		= false;
		detonationTimer	= 0;
		rendered		= false;
		System.gc();
		
		trapCells = new int[20][2];
		trapTimers = new int[20];
		Game.CARS_LIMIT = 100;
		for(int i=0; i < 20; i++)
			trapTimers[i] = -1;
		
		if (!LevelGenerator.noLevels)
		{
			try 
			{
				// File layout as read here: 2 header bytes, 4 bytes per level, then each level at
				// offset levelOffsets[level]: a 5-byte header (worldX, worldY, width, height, time
				// limit), width*height macro cells, then width*height overlay cells, both
				// row-major.
				InputStream is = Game.random.getClass().getResourceAsStream("/levels.dat");
			
				//... skip unused data
				is.skip(2 + Game.levelCount*4 + Game.levelOffsets[level]);
		
				//... read grid information
				byte data[] = new byte[5];
				is.read(data);
			
				worldX = data[0]&0xff; 
				worldY = data[1]&0xff; 
				width  = data[2]&0xff; 
				height = data[3]&0xff; 
				timeLimit  = data[4]&0xff; 
			
				//... read macro map
				data = new byte[width*height];
				is.read(data);			
				
				cells = new byte[width][height];
				hitCounts = new byte[width][height];
				cellCount = 0;
				
				for(int y=0; y < height ; y++)
					for(int x=0; x < width; x++)
					{
						// The file is row-major (x + y*width) while the arrays are indexed [x][y];
						// with width 11, byte 25 is x=3, y=2.
						cells[x][y] = data[x+(y*width)];
						
						if(cells[x][y] != EMPTY)
							cellCount++;
						
						// Vulnerable cells start with 25 hits, taken off one per hit in
						// hitCell.
						if(cells[x][y] == VULNERABLE)
							hitCounts[x][y] = 25;
						else
							hitCounts[x][y] = 0;
					}				
				
				//... read micro map
				is.read(data);			
				
				overlay = new byte[width][height];
								
				for(int y=0; y < height ; y++)
					for(int x=0; x < width; x++)
					{
						overlay[x][y] = data[x+(y*width)];
						
						if(overlay[x][y] != 0)
							cellCount++;
						
						// Each overlay 21 cell lowers CARS_LIMIT by 10 from 100 but not below 20:
						// after eight such cells it stays at 20.
						if(overlay[x][y] == 21)
						{
							hasSplitCells = true;
							if(Game.CARS_LIMIT > 20)
								Game.CARS_LIMIT -= 10;
						}
					}
					
				
				//... close the stream
				is.close(); 
			}
			catch(Exception e)
			{
				// reset the current level ...
				//
				cells = null;
				hitCounts = null;
			}
		}
		else
		{
			LevelGenerator lg = new LevelGenerator();
			
			// LevelGenerator's picture_options and grid arrays are row-major with a stride of 11, the
			// generated width.
			width  = 11;
			height = 16;
			
			cells = new byte[16][16];
			overlay = new byte[16][16];
			int cnt = 0;
			
			// regenerate until the level holds at least 30 cells
			while(cnt < 30)
			{
				cnt = 0;
				Game.CARS_LIMIT = 100;
				hasSplitCells = false;
				lg.generate();
			
				for(int y=0; y < height; y++)
					for(int x=0; x < width; x++)
					{
						overlay[x][y] = (byte)lg.picture_options[x+y*11];
						
						if(overlay[x][y] == 21)
						{
							hasSplitCells = true;
							if(Game.CARS_LIMIT > 20)
								Game.CARS_LIMIT -= 10;
						}
					}
					
			
				for(int y=0; y < height; y++)
					for(int x=0; x < width; x++)
					{
						cells[x][y] = (byte)lg.grid[x+y*11];
						cnt += (cells[x][y] > 0) ? 1 : 0;
					}
			}
			
			lg = null;
		}
		
		System.gc();
	}
	
	// queue the non-empty tiles around the given cell
	//
	boolean enqueueAround(int x, int y, int size)
	{
		boolean error = false;
		
		x -= worldX; y -= worldY;
		
		for(int _y=-size; _y <= size; _y++)
			for(int _x=-size; _x <= size; _x++)
			{
				if( x+_x < 0 || x+_x >= width || y+_y < 0 || y+_y >= height)
					continue;
				if(cells[x+_x][y+_y]==EMPTY || cells[x+_x][y+_y]==VULNERABLE)
					continue;
					
				error |= enqueue(x+_x+worldX, y+_y+worldY);
			}
			
		return error;
	}
	
	// add the given position into the tile 'hit' queue
	//
	boolean enqueue(int x, int y)
	{
		// The (-1,-1) batch terminator skips the duplicate check, so it is always queued; an empty
		// queue (head == tail) has nothing to compare. A position already waiting between head and
		// tail is rejected with false.
		if( x != -1 && head != tail )
		{
			if(head < tail)
			{
				for(int i=head; i < tail; i += 3) 
					if(tileQueue[i] == x && tileQueue[i+1] == y)
						return false;
			}
			else
			{
				// After the queue has wrapped, the scan runs past 255 and masks each entry's index
				// back into the ring; an entry at slot 255 runs on into 256 and 257.
				for(int i=head; i <= tail + 255; i += 3) 
					if(tileQueue[i & 0xff] == x && tileQueue[(i & 0xff) + 1] == y)
						return false;
			}
		}
	
		// Positions are stored as signed bytes in world coordinates, so they must stay within
		// -128..127, with -1 reserved for the terminator.
		tileQueue[tail]   = (byte)x;
		tileQueue[tail+1] = (byte)y;		
		// Delay byte: an entry is acted on while it reads 2 and counts down afterwards.
		tileQueue[tail+2] = 2; 
		
		tail = (tail+3)&0xff;
		
		return true;
	}

	// process tiles in the hit 'queue'
	//
	void processTileQueue()
	{
		// Consumes one batch, from head up to the next -1 terminator. Cells that enqueueAround finds
		// meanwhile go after that terminator, so a run of rocks clears one ring per call; a new
		// terminator is queued only if something was added.
		int i, cx, cy;
		i = head;
		boolean expired = false;
		boolean error = false;
	
		while(tileQueue[i] != -1)										
		{
			if(tileQueue[i+2] == 2)
			{
				cx = tileQueue[i  ];
				cy = tileQueue[i+1];
				
				// The rock is still ROCK here (it is cleared below), so the 3x3 scan includes
				// itself and calls enqueueAround at least once; repeated calls add nothing because
				// enqueue rejects duplicates.
				if(cells[cx-worldX][cy-worldY] == ROCK)		
					for(int cy2=-1; cy2 <= 1; cy2++)
						for(int cx2=-1; cx2 <= 1; cx2++)
						{
							if(cx+cx2-worldX < 0 || cx+cx2-worldX >= width || 
								cy+cy2-worldY < 0 || cy+cy2-worldY >=  height )
								continue;				
								
							if(cells[cx+cx2-worldX][cy+cy2-worldY] == ROCK)
								error |= enqueueAround(cx, cy, 1);
						}
			
				
				if(cells[cx-worldX][cy-worldY] == BLAST_H ||
					cells[cx-worldX][cy-worldY] == BLAST_V ||
					cells[cx-worldX][cy-worldY] == BLAST_T)
				{
					blast   = (byte)(cells[cx-worldX][cy-worldY] - BLAST_H);
					blastX = (byte)(cx-worldX);
					blastY = (byte)(cy-worldY);
					blastSize = 1;
				}
								
				// Every dequeued cell is cleared whatever its type; only rocks spread further.
				cells[cx-worldX][cy-worldY] = EMPTY;
				dirty = true;
			
				Game.addPickup(overlay[cx-worldX][cy-worldY], cx * 3584+2816, (cy+1) * 1792+6144);
								
				Sprite sparks = new Sprite(SpriteSheet.sprites[22]);
				sparks.setPosition(cx*3584+2816, cy*1792+6144);
				Game.addSprite(sparks);
				
				Game.Score += 150 * Game.Multiplier;
				overlay[cx-worldX][cy-worldY] = 0;				
			}
					
			tileQueue[i+2]--;
			expired |= (tileQueue[i+2] == 0);
			
			i = (i+3)&0xff;	
		}
		
		// Steps over the terminator so head points at the next batch.
		head = (i+3)&0xff;
		
		if(error)
			enqueue(-1, -1);
	}
	
	// returns the cell ID for the given column and row
	//
	byte getHitCellId(int x, int y)
	{
		x -= worldX;
		y -= worldY;
		
		if(x < 0 || x >= width)	return 0;
		if(y < 0 || y >= height)	return 0;
			
		return cells[x][y];
	}
	
	// hit the cell at the given column and row, returns the damage points
	//
	int hitCell(int cellX, int cellY, boolean breakThrough, int dir, boolean ignoreTraps, boolean byCar)
	{
		// && binds tighter than ||, so a breakThrough flag passed in always stands; otherwise kind >=
		// 3328 or cooldown > 0 breaks through unless inSparkUpdate is set.
		if(byCar)
			breakThrough = breakThrough || (Game.cars[0].kind >= 3328 || Player.cooldown > 0) && !Player.inSparkUpdate;
			
		int x = cellX - worldX;
		int y = cellY - worldY;
		
		// Returns damage points, which clipBody adds to the car's damagePoints: 1 for most broken or
		// cracked cells, 4 for a VULNERABLE hit or a colored cell that holds, 0 for blast, trap
		// and 18 cells.
		int points = 0;
		Sprite sparks;
		
		switch(cells[x][y])
		{
			// TRAP also gets the 300 below: 900 x Multiplier in total.
			case TRAP:
				Game.Score += 600 * Game.Multiplier;
				// fall through
			case PATH:
			case 9:
			case 16:
			case 17:
				if(cells[x][y] == 16)
				{
					// spawnCell runs before this cell is cleared, so the new 16 never lands here.
					spawnCell(16);
					Game.Score += 15;
				}
				else if(cells[x][y] == 17)
					Game.Score += 15;
				else
					Game.Score += 300 * Game.Multiplier;
				
				Game.addPickup(overlay[x][y], cellX * 3584+2816, (cellY+1) * 1792+6144);
				cells[x][y] = EMPTY;
				overlay[x][y] = 0;
				dirty = true;
				
				sparks = new Sprite(SpriteSheet.sprites[37]);
				sparks.setFrameSet(0);
				sparks.setPosition(cellX*3584+1792+2816, cellY*1792+896+6144);
				Game.addSprite(sparks);
				
				points++;
				break;
								
			case GEM:
			case 11:
			case DIAMOND:
				if(breakThrough)
				{
					if(cells[x][y] == GEM)
						Game.Score += 600 * Game.Multiplier;
					else
						Game.Score += 900 * Game.Multiplier;
					
					Game.addPickup(overlay[x][y], cellX * 3584+2816, (cellY+1) * 1792+6144);
					overlay[x][y] = 0;
					cells[x][y] = EMPTY;
					dirty = true;
					
					sparks = new Sprite(SpriteSheet.sprites[37]);
					sparks.setFrameSet(0);
					sparks.setPosition(cellX*3584+1792+2816, cellY*1792+896+6144);
					Game.addSprite(sparks);
					
					points++;
					break;
				}
				
				// a hit that does not break through only cracks the cell
				if(cells[x][y] == DIAMOND)
					cells[x][y] = 11;
				else
					cells[x][y] = TRAP;
				dirty = true;
				
				points++;
				break;
			
			case ROCK:
				// The rock gets its own terminator so processTileQueue handles it as one batch; the
				// terminator is added even when the rock was already queued.
				enqueue(cellX, cellY);
				enqueue(-1, -1);
				points++;
				return points;
			
			case VULNERABLE:
				points+=4;
				hitCounts[x][y]--;
				// With the shield on, a hit that does not break through never breaks the cell, and the
				// count may go below zero.
				if(!breakThrough && (hitCounts[x][y] > 0 || Game.shieldActive))
				{
					sparks = new Sprite(sheet);
					sparks.setFrameSet(6);
					sparks.setPosition(cellX*3584+2816, cellY*1792+6144);
					Game.addSprite(sparks);
				}
				else 
				{
					Game.addPickup(overlay[x][y], cellX * 3584+2816, (cellY+1) * 1792+6144);
						
					sparks = new Sprite(SpriteSheet.sprites[37]);
					sparks.setFrameSet(0);
					sparks.setPosition(cellX*3584+1792+2816, cellY*1792+896+6144);
					Game.addSprite(sparks);
							
					cells[x][y] = EMPTY;
					overlay[x][y] = 0;
					dirty = true;
					
					Game.Score += 900 * Game.Multiplier;
				}
				return points;
				
			case COLORED_0:
			case COLORED_1:
			case COLORED_2:
			case COLORED_3:
				// colored cells only break when hit from their own direction
				if(!breakThrough && (cells[x][y] != COLORED_0 || (dir & 1) != 0) 
				         && (cells[x][y] != COLORED_1 || (dir&1) == 0) 
				         && (cells[x][y] != COLORED_2 || dir >= 2) 
				         && (cells[x][y] != COLORED_3 || dir <= 1) ) 
					points += 4;
				else
				{
					Game.addPickup(overlay[x][y], cellX * 3584+2816, (cellY+1) * 1792+6144);
						
					sparks = new Sprite(SpriteSheet.sprites[37]);
					sparks.setFrameSet(0);
					sparks.setPosition(cellX*3584+1792+2816, cellY*1792+896+6144);
					Game.addSprite(sparks);
							
					cells[x][y] = EMPTY;
					overlay[x][y] = 0;
					dirty = true;
					
					Game.Score += 750 * Game.Multiplier;
				}
				break;	

			case 18:
				// 18 becomes the charged 19; paint sets detonating once no 18 is left, and
				// updateDetonation clears the 19 cells.
				cells[x][y] = 19;
				dirty = true;
				break;
							
			case BLAST_H:
			case BLAST_V:
			case BLAST_T:
			case BOMB:
				blast = (byte)(cells[x][y] - BLAST_H);	// needs to be signed for the blast update

				// Grid coordinates; blast is 0, 1, 2 or 4 for BLAST_H, BLAST_V, BLAST_T, BOMB, and
				// -1 while no blast runs.
				blastX = (byte)x;
				blastY = (byte)y;
				blastSize = 1;
					
				Game.addPickup(overlay[x][y], cellX * 3584+2816, (cellY+1) * 1792+6144);
						
				cells[x][y] = EMPTY;		
				dirty = true;
									
				sparks = new Sprite(SpriteSheet.sprites[37]);
				sparks.setFrameSet(0);
				sparks.setPosition(cellX*3584+1792+2816, cellY*1792+896+6144);
				Game.addSprite(sparks);
									
				cells[x][y] = EMPTY;
				overlay[x][y] = 0;
				dirty = true;
			
				Game.Score += 300 * Game.Multiplier;
				break;

			case ACTIVE_TRAP:											// if car drives over trap cell, 
			case DUET_TRAP:												// start animating it (once)
			case FAST_TRAP:			
				for(int i=0; i < 20; i++)																		
				{
					// A cell already animating is not restarted; with all 20 slots busy the hit
					// starts nothing.
					if(trapTimers[i] >= 0 &&
						trapCells[i][0] == x && trapCells[i][1] == y)
						return points;
				}
					
				for(int i=0; i < 20; i++)
				{
					if(trapTimers[i] < 0)
					{
						trapTimers[i] = 0;
						trapCells[i][0] = x;
						trapCells[i][1] = y;
						return points;
					}
				}
			
				break;
				
			case BONUS_TRAP:
				// bonusCooldown counts down once per paint call, so the level ends this way at
				// most once every 10 paints.
				if(bonusCooldown == 0 && !ignoreTraps)
				{
					Game.EndLevel( 3, true );
					bonusCooldown = 10;
				}				
				break;
				
			case BOMB_TRAP:
				if(!ignoreTraps)
					Game.triggerBomb();
				break;
				
			default:
				break;
		}
		
		return points;
	}
	
	// spread the current blast one step further
	//
	void updateBlast()
	{															
		int x, y;
		
		if(blast < 0)
			return;
		
		// Each step clears the cells at distances blastSize and blastSize+1 on both sides, then
		// grows by 2: steps clear 1-2, 3-4, 5-6.
		if(blast == 4)		// bomb: clears the blast row on both sides
		{	
			if(blastX - blastSize >= 0)			cells[blastX - blastSize][blastY] = EMPTY;
			if(blastX - blastSize - 1 >= 0)		cells[blastX - blastSize - 1][blastY] = EMPTY;
			if(blastX + blastSize < width)		cells[blastX + blastSize][blastY] = EMPTY;
			if(blastX + blastSize + 1 < width)	cells[blastX + blastSize + 1][blastY] = EMPTY;
			
			dirty = true;
			blastSize += 2;
		}
		else
		{
			// A square of half-size blastSize reveals overlay codes 30+10*blast..39+10*blast as
			// cells, e.g. BLAST_V (1) turns overlay 41 into GEM; codes from 60+10*blast become
			// cell 9 with a new overlay, e.g. 71 gives 9 with overlay 13.
			for(y=0; y < height; y++)
				for(x=0; x < width; x++)
					if( Math.abs(blastX - x) <= blastSize && Math.abs(blastY - y) <= blastSize)
					{
						// overlay cells revealed by this blast type
						if(overlay[x][y] >= 30 + 10 * blast && overlay[x][y] < 30 + 10 * (blast + 1))
						{
							switch(overlay[x][y] - (30 + 10 * blast))
							{
								case 0:
									cells[x][y] = PATH;
									break;
								case 1:
									cells[x][y] = GEM;
									break;
								case 2:
									cells[x][y] = DIAMOND;
									break;
								case 3:
									cells[x][y] = ROCK;
									break;	
								case 4:
									cells[x][y] = COLORED_0;
									break;	
								case 5:
									cells[x][y] = COLORED_1;
									break;
								case 6:
									cells[x][y] = COLORED_2;
									break;
								case 7:
									cells[x][y] = COLORED_3;
									break;
								case 8:
									cells[x][y] = EMPTY;
									break;
								default:
									break;
							}
							overlay[x][y] = 0;
								
							dirty = true;
						}
						else if(overlay[x][y] >= 60 + 10 * blast && overlay[x][y] < 60 + 10 * (blast + 1))
						{
							switch(overlay[x][y] - (60 + 10 * blast))
							{
								case 0:
									cells[x][y] = 9;
									overlay[x][y] = 14;
									break;
								case 1:
									cells[x][y] = 9;
									overlay[x][y] = 13;
									break;
								case 2:		
									cells[x][y] = 9;
									overlay[x][y] = 8;
									break;
								case 3:
									cells[x][y] = 9;
									overlay[x][y] = 6;
									break;	
								default:
									break;
							}
											
							dirty = true;
						}
					}
			
			blastSize++;
		}
		
		// By the time blastSize exceeds both width and height, every cell has been in reach from
		// any origin.
		if(blastSize > width && blastSize > height)
			blast = -1;
	}
	
	// return the quadrant index used for obstacle collision 
	//
	static int getColZone(int carX, int carY, int colX, int colY)
	{
		// +1 when right of the centre, +2 when below: 0 top-left to 3 bottom-right; ties count as
		// left or above.
		int quadrant = 0;
		
		if(carY > colY)	quadrant += 2;
		if(carX > colX)	quadrant += 1;

		return quadrant;		
	}
	
	// 'clip' the car against the given rectangle
	//
	boolean clipBody(Car car, int rectX, int rectY, int rectW, int rectH)
	{
		// Fixed point with 256 units per pixel: a 14x7-pixel cell is 3584x1792 units, and
		// 2816/6144 are the 11/24-pixel grid origin used by paint.
		int carX = car.x - car.halfSize - 2816;
		int carY = car.y - car.halfSize - 6144; 
		int hits = 0;
				
		if( carX+car.kind < rectX || carX+256 >= rectX+rectW
			|| carY+256+car.kind < rectY || carY >= rectY+rectH ) 
			return false;
		
		// Corner bits: 8 top-left (+256), 4 top-right (+kind), 2 bottom-left, 1 bottom-right.
		collisionMask = (byte)((carX+256 >= rectX && carX+256 <= rectX+rectW
			&& carY+256 >= rectY && carY+256 <= rectY+rectH) ? 8 : 0);
			
		collisionMask |= (carX+car.kind >= rectX && carX+car.kind <= rectX+rectW
			&& carY+256 >= rectY && carY+256 <= rectY+rectH) ? 4 : 0;
			
		collisionMask |= (carX+256 >= rectX && carX+256 <= rectX+rectW
			&& carY+car.kind >= rectY && carY+car.kind <= rectY+rectH) ? 2 : 0;
			
		collisionMask |= (carX+car.kind >= rectX && carX+car.kind <= rectX+rectW
			&& carY+car.kind >= rectY && carY+car.kind <= rectY+rectH) ? 1 : 0;
					
		if(collisionMask == 0)
			return false;
			
		if(collisionMask == 15)		// if car is bounded by collision from all sides, revert
		{							// its last move (car -= v) and clip again
			// Steps back 256 units along the velocity: vx=768, vy=1024 gives v=1280 and moves back
			// by 153, 204. Recursion repeats until a corner is free.
			int v = Game.isqrt(car.vx * car.vx + car.vy * car.vy);
			int vx = (car.vx << 8) / v;
			int vy = (car.vy << 8) / v;
			
			car.x -= vx;
			car.y -= vy;
			
			clipBody(car, rectX, rectY, rectW, rectH);
			return true;
		}
		
		car.bounceOffBlock(collisionMask, rectW, rectH);
		
		return true;
	}
	
	// check collision between the car and grid
	//
	boolean clipBody(Car car)
	{
		int zones[] = new int[4];
		
		int carX = car.x - car.halfSize - 2816;		// world-to-grid coordinates conversion
		int carY = car.y - car.halfSize - 6144;
		
		if((carX+car.kind)/3584 < worldX || (carX+256)/3584 >= worldX + width)
			return false;
			
		if((carY+256+car.kind)/1792 < worldY || carY/1792 >= worldY + height)					
			return false;
				
		// 2 points on the upper edge of the car
		//
		cellX[0] = (carX+256)/3584;		// cell column
		cellY[0] = (carY+256)/1792;		// cell row
		carTile[0] = getHitCellId(cellX[0], cellY[0]);	// get tile type
	
		collisionMask = (byte)(carTile[0] != 0 ? 8 : 0);
		
		if(carTile[0] != 0)
			zones[0] = getColZone(carX-car.vx+256, carY-car.vy+256, cellX[0]*3584+1792, cellY[0]*1792+896);
		
		cellX[1] = (carX+car.kind)/3584;
		cellY[1] = (carY+256)/1792;
		carTile[1] = getHitCellId(cellX[1], cellY[1]);	
		
		collisionMask |= (carTile[1] != 0) ? 4 : 0;
		
		if(carTile[1] != 0)
			zones[1] = getColZone(carX-car.vx+car.kind, carY-car.vy+256, cellX[1]*3584+1792, cellY[1]*1792+896);
		
		// 2 points on the bottom edge of the car
		//
		cellX[2] = (carX+256)/3584;
		cellY[2] = (carY+car.kind)/1792;
		carTile[2] = getHitCellId(cellX[2], cellY[2]);	
		
		collisionMask |= (carTile[2] != 0) ? 2 : 0;
		
		if(carTile[2] != 0)
			zones[2] = getColZone(carX-car.vx+256, carY-car.vy+car.kind, cellX[2]*3584+1792, cellY[2]*1792+896);
		
		cellX[3] = (carX+car.kind)/3584;
		cellY[3] = (carY+car.kind)/1792;
		carTile[3] = getHitCellId(cellX[3], cellY[3]);	
		
		collisionMask |= (carTile[3] != 0) ? 1 : 0;
		
		if(carTile[3] != 0)
			zones[3] = getColZone(carX-car.vx+car.kind, carY-car.vy+car.kind, cellX[3]*3584+1792, cellY[3]*1792+896);
		
		if(collisionMask == 0)
			return false;
			
		// Kind 3330 never steps back and goes straight to hitting the cells.
		if(collisionMask == 15 && car.kind != 3330) 		// if car is bounded by collision from all sides, revert
		{													// its last move (car -= v) and clip again
			int v = Game.isqrt(car.vx * car.vx + car.vy * car.vy);
			int vx = (car.vx << 8) / v;
			int vy = (car.vy << 8) / v;
			
			car.x -= vx;
			car.y -= vy;
			
			clipBody(car);
			return true;
		}
		
		// A cell under two corners is hit once: corners 1 and 2 are skipped when they share corner
		// 0's cell, corner 3 when it shares corner 1's or 2's. Only positive IDs are hit.
		if(carTile[0] > 0)
			car.damagePoints += hitCell(cellX[0], cellY[0], (car.kind >= 3328), zones[0], car.ignoreTraps, true);
		
		if(carTile[1] > 0 && (cellX[0] != cellX[1] || cellY[0] != cellY[1]) )
			car.damagePoints += hitCell(cellX[1], cellY[1], (car.kind >= 3328), zones[1], car.ignoreTraps, true);
		
		if(carTile[2] > 0 && (cellX[0] != cellX[2] || cellY[0] != cellY[2]) )
			car.damagePoints += hitCell(cellX[2], cellY[2], (car.kind >= 3328), zones[2], car.ignoreTraps, true);
		
		if(carTile[3] > 0 && (cellX[1] != cellX[3] || cellY[1] != cellY[3]) && 
												 (cellX[2] != cellX[3] || cellY[2] != cellY[3]) )
			car.damagePoints += hitCell(cellX[3], cellY[3], (car.kind >= 3328), zones[3], car.ignoreTraps, true);
		
		car.bounceOffBlock(collisionMask, 3584, 1792);
		
		return true;
	}
	
	// place the given cell ID into an empty cell near a random position
	//
	void spawnCell(int cellId)
	{
		int placed = 0;
		int rows;
		
		// On level 39 the bottom three rows are never used.
		if(Game.currentLevel == 39)
			rows = height - 3;
		else
			rows = height;
		
		int centerX = Math.abs(Game.random.nextInt() % width);
		int centerY = Math.abs(Game.random.nextInt() % rows);
		
		// Within each radius the first empty cell in row order wins; if none lies within min(rows,
		// width)-1 of the centre, nothing is placed.
		for(int radius=0; radius < Math.min(rows, width); radius++)
			for(int y=0; y < rows; y++)
				for(int x=0; x < width; x++)
					if(Math.abs(centerX - x) <= radius && Math.abs(centerY - y) <= radius && cells[x][y] == EMPTY)
					{
						cells[x][y] = (byte)cellId;
						dirty = true;
						return;
					}
	}
	
	// draw the level cells into the back buffer (all of them the first time, then only the changed ones)
	//
	void paint(Graphics graphics)
	{
		int count = 0;
		int charged = 0;
		int charging = 0;
		
		if(bonusCooldown > 0)
			bonusCooldown--;
		
		int offX = worldX * 14 + 11;
		int offY = worldY * 7 + 24;
		
		if(!rendered)
		{
			rendered = true;
			drawnCells = new byte[width][height];
			// existing skips VULNERABLE, 16 and 17 in both passes; filledCount does so only here.
			existing = 0;
			filledCount = 0;
			cellCount = 0;
			
			for(int y=0; y < height; y++)
				for(int x=0; x < width; x++)
				{
					int id = cells[x][y] & 0xff;
					drawnCells[x][y] = (byte)id;
					
					if(id > 0 && id != VULNERABLE && id != 17 && id != 16)
					{
						existing++;
						filledCount++;
						cellCount++;
					}
					
					// map the cell ID to its sprite frame
					if(id != BLAST_H && id != BLAST_V && id != BLAST_T && id != BOMB)
					{
						// The frame is id - 1 after mapping: DIAMOND uses the GEM frame, traps
						// 25..27 use 20..22, BONUS and BOMB traps use 9, blast cells 10.
						if(id == DIAMOND)
							id = GEM;
						else if(id != ACTIVE_TRAP && id != DUET_TRAP && id != FAST_TRAP)
						{
							if(id == BONUS_TRAP || id == BOMB_TRAP)
								id = 9;
						}
						else
							id -= 5;
					}
					else
						id = 10;
					
					if(id > 0)
					{
						spriteRenderer.setFrameSet(id - 1);
						spriteRenderer.paint(Game.backBuffer, -x*14 - offX, -y*7 - offY + 15, 0, false, false);
					}
				}
			
			dirty = false;
		}
		else if(dirty)
		{
			existing = 0;
			filledCount = 0;
			
			for(int y=0; y < height; y++)
			{
				for(int x=0; x < width; x++)
				{
					int id = cells[x][y] & 0xff;
					int old = drawnCells[x][y] & 0xff;
					
					if(id > 0)
					{
						filledCount++;
						if(id != VULNERABLE && id != 17 && id != 16)
							existing++;
					}
					
					// These are counted only on a dirty repaint, so detonating is set only after
					// some cell changed.
					if(id == 19)
						charged++;
					else if(id == 18)
						charging++;
					
					if(id != old)
					{
						drawnCells[x][y] = (byte)id;
						
						if(id == EMPTY)
						{
							// restore the background under the cleared cell
							Game.backBuffer.setClip(offX + x*14, offY + y*7 - 15 + 1, 14, 7);
							Game.backBuffer.drawImage(Game.background, 11, 9, 0);
							// Clip back to the full 176x220 buffer.
							Game.backBuffer.setClip(0, 0, 176, 220);
						}
						else
						{
							if(id != BLAST_H && id != BLAST_V && id != BLAST_T && id != BOMB)
							{
								if(id == DIAMOND)
									id = GEM;
								else if(id == ACTIVE_TRAP || id == DUET_TRAP || id == FAST_TRAP)
									id -= 5;
							}
							else
								id = 10;
							
							spriteRenderer.setFrameSet(id - 1);
							spriteRenderer.paint(Game.backBuffer, -x*14 - offX, -y*7 - offY + 15, 0, true, false);
						}
					}
				}
				
				dirty = false;
			}
		}
		
		if(charged > 0 && charging == 0)
			detonating = true;
	}
	
	// blow up the charged cells (ID 19) after a short delay
	//
	void updateDetonation()
	{
		// On frame 1 a sprite marks each charged cell; from frame 18 they are cleared for 300
		// points each, without the multiplier.
		detonationTimer++;
		
		if(detonationTimer == 1)
		{
			for(int y=0; y < height; y++)
				for(int x=0; x < width; x++)
					if(cells[x][y] == 19)
					{
						Sprite sparks = new Sprite(sheet);
						sparks.setFrameSet(22);
						sparks.setPosition((x+worldX)*3584+2816, (y+worldY)*1792+6144);
						Game.addSprite(sparks);
					}
		}
		else if(detonationTimer >= 18)
		{
			for(int y=0; y < height; y++)
				for(int x=0; x < width; x++)
					if(cells[x][y] == 19)
					{
						Game.addPickup(overlay[x][y], (x+worldX) * 3584+2816, (y+worldY+1) * 1792+6144);
						overlay[x][y] = 0;
						cells[x][y] = EMPTY;
						dirty = true;
						
						Sprite sparks = new Sprite(SpriteSheet.sprites[22]);
						sparks.setPosition((x+worldX)*3584+2816, (y+worldY)*1792+6144);
						Game.addSprite(sparks);
						
						Game.Score += 300;
					}
			
			detonating = false;
			detonationTimer = 0;
		}
	}
	
	// dynamic cell: randomly alters its state
	//
	void Trap_Routine(int i, int mask)
	{
		byte oldId;
		int newId;
		
		if(trapTimers[i] % mask == 0)
		{			
			oldId = cells[trapCells[i][0]][trapCells[i][1]];
			// Picks one of 25..27 other than the current ID: rolling 27 on a 27 gives 25+((2+1)%3)
			// = 25.
			newId = ACTIVE_TRAP+Math.abs(Game.random.nextInt()%3);
			
			if(newId == oldId) 
				newId = ACTIVE_TRAP+Math.abs((newId-ACTIVE_TRAP+1)%3);	// different value
		
			cells[trapCells[i][0]][trapCells[i][1]] = (byte)newId;	
			
			dirty = true;
		}
	}

	// method responsible for cells updates
	//
	void updateCells()
	{			
		// update any 'special' cells if needed, animating slower as time goes by
		//
		for(int i=0; i < 20; i++)
		{
			if(trapTimers[i] >= 0)
			{
				trapTimers[i]++;
				
				// Changes every 2nd frame up to frame 19, then every 4th, 6th and 10th per
				// 20-frame band; frame 80 frees the slot.
				if(trapTimers[i] < 20)
					Trap_Routine(i, 2);
				else if(trapTimers[i] >= 20 && trapTimers[i] < 40)
					Trap_Routine(i, 4);
				else if(trapTimers[i] >= 40 && trapTimers[i] < 60)
					Trap_Routine(i, 6);
				else if(trapTimers[i] >= 60 && trapTimers[i] < 80)
					Trap_Routine(i, 10);
				else
				{	// animation over: a trap that stopped on FAST_TRAP gets destroyed
					trapTimers[i] = -1;
					
					if(cells[trapCells[i][0]][trapCells[i][1]] == FAST_TRAP)
					{
						Game.addPickup(overlay[trapCells[i][0]][trapCells[i][1]], (trapCells[i][0]+worldX) * 3584+2816, 
								(trapCells[i][1]+worldY+1) * 1792+6144);
					
						cells[trapCells[i][0]][trapCells[i][1]] = EMPTY;		
						overlay[trapCells[i][0]][trapCells[i][1]] = 0;
						dirty = true;
				
						Sprite sparks = new Sprite(SpriteSheet.sprites[22]);
						sparks.setPosition((trapCells[i][0]+worldX)*3584+2816, (trapCells[i][1]+worldY)*1792+6144);
						Game.addSprite(sparks);
				
						Game.Score += 1500;
					}
				}
			}
		}
	}
}
