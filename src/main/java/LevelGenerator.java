import java.util.Random;

/*
 * Random level generator.
*/
public class LevelGenerator {

	static boolean initialized = false;

	//Set when /levels.dat holds no level with the current index.
	static boolean noLevels;

	//Game grid, 16 rows of 11 cells:
	//0 - empty, 1 - filled, 2 - rightmost filled cell, 3/18 - small ship, 9 - power-up
	public int[] grid;

	//Power-up types and their weights.
	private int[][] powerUpWeights = {
		{0, 3},
		{1, 5},
		{2, 5},
		{3, 8},
		{4, 5},
		{5, 25},
		{6, 6},
		{7, 10},
		{8, 6},
		{9, 2},
		{10, 5},
		{11, 3},
		{12, 4},
		{13, 13}
	};

	//Cell picture types for the picture that represent containing object. Randomly picked from these.
	public int[] cell_picture_types = {2, 2, 2, 23, 23, 23, 16, 25};
	public int[] picture_options;

	static Random rand = new Random();

	//Base threshold of the area equation.
	static int difficulty;
	static int mode; //level mode
	//Coefficients of the area equation
	static int px;
	static int py;
	static int power;
	static int x1; //Centre of the first area for the factory mode.
	static int y1; //^^^
	static int x2; //second area
	static int y2; //^^^
	static int x3; //third area
	static int y3; //^^^

	//Flag - is bonus ship present.
	static boolean has_bonus_ship = false;

	//Returns whether a ship fits horizontally and without intersection with other ships.
	private boolean landing_site_available(int i, int j)
	{

		//ADVANCED OVERLAP CONTROL CHECK
		if (j + 2 >= 11)
			return false;

		if (grid[i * 11 + j] == 0)
			return false;

		if (grid[i * 11 + j + 1] == 0)
			return false;

		if (grid[i * 11 + j + 2] == 0)
			return false;

		if (grid[i * 11 + j] >= 9 || grid[i * 11 + j] == 3)
			return false;

		if (grid[i * 11 + j + 1] >= 9 || grid[i * 11 + j + 1] == 3)
			return false;

		if (grid[i * 11 + j + 2] >= 9 || grid[i * 11 + j + 2] == 3)
			return false;

		if (i + 1 < 16) {
			// Values above 9 in the row below, such as ship codes 12..18, block the site.
			if (grid[(i + 1) * 11 + j] > 9)
				return false;
		}
		if (grid[(i + 1) * 11 + j + 1] > 9)
			return false;
		if (grid[(i + 1) * 11 + j + 2] > 9)
			return false;
		return true;
	}

	//Vertical landing space check
	private boolean landing_site_available_vertical(int i, int j)
	{

		//ADVANCED OVERLAP CONTROL CHECK
		if (grid[i * 11 + j] == 0)
			return false;

		// Callers pass i >= 2, so rows i - 2 and i - 1 stay inside the array.
		if (grid[(i - 1) * 11 + j] == 0)
			return false;

		if (grid[(i - 2) * 11 + j] == 0)
			return false;

		if (grid[i * 11 + j] >= 9 || grid[i * 11 + j] == 3)
			return false;

		if (grid[(i - 1) * 11 + j] >= 9 || grid[(i - 1) * 11 + j] == 3)
			return false;

		if (grid[(i - 2) * 11 + j] >= 9 || grid[(i - 2) * 11 + j] == 3)
			return false;

		if (j + 1 < 11) {
			if (grid[i * 11 + j + 1] > 9)
				return false;
			if (grid[(i - 1) * 11 + j + 1] > 9)
				return false;
			if (grid[(i - 2) * 11 + j + 1] > 9)
				return false;
		}

		return true;
	}

	//Fill cells of the grid starting at (i, j) vertically.
	private void fill_site_vertical(int i, int j, int val) {
		grid[i * 11 + j] = val;
		grid[((i - 1) * 11) + j] = val;
		grid[((i - 2) * 11) + j] = val;
	}

	//Fill cells of the grid, starting at (i, j) horizontally.
	private void fill_site(int i, int j, int val) {
		grid[i * 11 + j] = val;
		grid[i * 11 + j + 1] = val;
		grid[i * 11 + j + 2] = val;
	}

	//Small ship generator
	private void generate_ships()
	{
		// The loop stops when either kind reaches targetCount or after 100 tries, so fewer ships
		// than targetCount can be placed.
		int targetCount = randomInt(2, 6);
		int generatedPrimary = 0;
		int generatedBonus = 0;

		int safetyCount = 0;

		while (generatedPrimary < targetCount && generatedBonus < targetCount && safetyCount < 100) {
			safetyCount++;

			int i = randomInt(2, 15);
			int j = randomInt(2, 10);

			if(grid[i * 11 + j] == 3) {
				continue;
			}

			//Horizontal or vertical?
			int ship_direction = randomInt(0, 1);
			if(ship_direction == 0) //Horizontal
			{
				if(landing_site_available(i, j)) {

					// Bonus code 12 for rows up to 8 and 13 below them. Vertical ships use 14 and
					// 15, split at column 5.
					int bonus_code = 12;
					if(i > 8) {
						bonus_code = 13;
					}

					//Choose small ship or bonus ship.
					int is_bonus = randomInt(0, 1);
					if(is_bonus == 0) //small ship
					{
						int ship_type = randomInt(0, 1);
						if(ship_type == 0)
							ship_type = 3;
						else
							ship_type = 18;
						this.fill_site(i, j, ship_type);
						generatedPrimary++;
					} else
					{
						this.fill_site(i, j, bonus_code);
						has_bonus_ship = true;

						generatedBonus++;
					}
				}
			} 
			else //Vertical
			{
				if(landing_site_available_vertical(i, j)) {

					int bonus_code = 14;
					if(j > 5) {
						bonus_code = 15;
					}

					int is_bonus = randomInt(0, 1);
					if(is_bonus == 0) //small ship
					{
						int ship_type = randomInt(0, 1);
						if(ship_type == 0)
							ship_type = 3;
						else
							ship_type = 18;
						this.fill_site_vertical(i, j, ship_type);
						generatedPrimary++;
					} else
					{
						this.fill_site_vertical(i, j, bonus_code);
						has_bonus_ship = true;
						generatedBonus++;
					}
				}
			}
		}
	}

	//Returns 1 if cell (i, j) lies within the randomly sized area around (di, dj), else 0.
	private int get_grid_picture(int i, int j, int di, int dj)
	{
		if(Math.abs(i - di) > 5)
			return 0;

		if(Math.abs(j - dj) > 8)
			return 0;

		//Threshold varies randomly per cell.
		int r = difficulty + randomInt(0, 49);

		// Offsets of -5..5 rows map to 2..22 and are folded above 11. Example: i == di gives 12,
		// folded to 10, and j == dj gives 18, folded to 14. In mode 0 that cell scores 100 + 196 =
		// 296, which is above the largest r of 134 + 49, so the centre is always filled.
		int scr_i = 2 + 2 * (i - di + 5);
		int scr_j = 2 + 2 * (j - dj + 8);

		//Fold the coordinates back.
		if(scr_i > 11)
			scr_i = 22 - scr_i;

		if(scr_j > 16)
			scr_j = 32 - scr_j;

		int h = px * scr_i * scr_i + py * scr_j * scr_j ;

		if(h > power * r)
			return 1;
		else
			return 0;
	}

	////Modes
	private int mode0(int i, int j)
	{
		return get_grid_picture(i, j, 5, 8);
	}

	private int mode1(int i, int j) 
	{
		// Row 5 is always left empty in this mode.
		if(i == 5)
			return 0;
		return get_grid_picture(i, j, 0, 8) | get_grid_picture(i, j, 11, 8);
	}

	private int mode2(int i, int j) 
	{
		if(i == 5)
			return 0;
		return get_grid_picture(i, j, 0, 12) | get_grid_picture(i, j, 11, 12);
	}

	private int mode3(int i, int j) 
	{
		return get_grid_picture(i, j, 2, 12);
	}

	private int mode4(int i, int j) 
	{
		return get_grid_picture(i, j, 5, 12) | get_grid_picture(i, j, 5, 0);
	}

	private int mode5(int i, int j) 
	{
		// Inverse of mode 0: cells outside the centre area are filled.
		return 1 - get_grid_picture(i, j, 5, 8);
	}

	private int factory(int i, int j) 
	{
		return get_grid_picture(i, j, x1, y1) | get_grid_picture(i, j, x2, y2) | get_grid_picture(i, j, x3, y3);
	}

	private int get_tile(int i, int j)
	{
		switch(mode)
		{
		case 0:
			return mode0(i, j);
		case 1:
			return mode1(i, j);
		case 2:
			return mode2(i, j);
		case 3:
			return mode3(i, j);
		case 4:
			return mode4(i, j);
		case 5:
			return mode5(i, j);
		case 6:
			return factory(i, j);
		}
		return 0;
	}

	//Checks whether a cell is far enough from power-ups to stand another power-up next to it.
	private boolean checkDistance(int i, int j)
	{
		if(grid[i * 11 + j] == 0) //Empty cell means no status.
			return false;

		//Alignment is: (i * 11) + j.
		//Right
		if(j + 1 < 11)
		{
			// Only the same row and column are checked, two cells each way. Diagonal neighbours
			// may hold power-ups.
			if(grid[i * 11 + j + 1] == 9)
				return false; 
		}
		if(j + 2 < 11)
		{
			if(grid[i * 11 + j + 2] == 9)
				return false;
		}

		//Left
		if(j - 2 >= 0)
		{
			if(grid[i * 11 + j - 2] == 9)
				return false;
		}
		if(j - 1 >= 0)
		{
			if(grid[i * 11 + j - 1] == 9)
				return false;
		}


		//TOP
		if(i + 1 < 16)
		{
			if(grid[(i + 1) * 11 + j] == 9)
				return false;
		}
		if(i + 2 < 16)
		{
			if(grid[(i + 2) * 11 + j] == 9)
				return false;
		}

		//BOTTOM
		if(i - 2 >= 0)
		{
			if(grid[(i - 2) * 11 + j] == 9)
				return false;
		}

		if(i - 1 >= 0)
		{
			if(grid[(i - 1) * 11 + j] == 9)
				return false;
		}
		return true;
	}

	private void generate_powerups()
	{
		//Generate power-ups.
		int bonus_count = randomInt(0, 7) + 15;
		int generated_count = 0;

		while(generated_count < bonus_count)
		{
			int i, j;

			i = randomInt(0, 255);
			j = i;

			//Search downwards from a random cell, then upwards, for a cell far enough from other power-ups.
			while(i >= 0)
			{
				if(grid[i] != 9 && grid[i] != 0)
				{
					int ai = i / 11; //Convert to 2D array index
					int aj = i - ai * 11;

					if(checkDistance(ai, aj)) 
					{
						break;
					}
				}
				i--;
			}
			if(i < 0)
			{
				i = j;

				while(i < 256)
				{
					if(grid[i] != 9 && grid[i] != 0) 
					{
						int ai = i / 11;
						int aj = i - ai * 11;

						if(checkDistance(ai, aj)) 
						{
							break;
						}
					}
					i++;
				}

				if(i >= 256) {
					// generated_count only grows when a cell was found.
					break;
				}
			}

			generated_count++;           
			int calculated_val = pick_power_up_type();

			grid[i] = 9;
			// Stores type + 1, so the -1 fallback of pick_power_up_type is stored as 0, the same
			// value markRightmost writes.
			picture_options[i] = calculated_val + 1;
		}
	}

	//Returns random integer in interval [from, to]
	static int randomInt(int from, int to)
	{
		// Inclusive bounds. Example: randomInt(2, 6) takes the value modulo 5 and returns 2..6.
		return from + Math.abs(rand.nextInt() % (to - from + 1));
	}
	
	//Rolls a power-up type depending on its weight.
	private int pick_power_up_type()
	{
		int picked_val = randomInt(1, 100);
		int point = 0;
		int i = 0;

		// The weights add up to exactly 100, so a roll in [1, 100] always lands in a bucket.
		// Example: a roll of 30 passes the cumulative bounds 3, 8, 13, 21 and 26, then falls in
		// (26, 51] and gives type 5.
		for(i = 0; i < powerUpWeights.length; i++)
		{
			if(picked_val > point && picked_val <= (point + powerUpWeights[i][1]))
				return powerUpWeights[i][0];
			else
				point += powerUpWeights[i][1];
		}

		System.out.println("//Should never reach here. Anyway, return -1, so it will mean no power-up.");
		return -1;
	}

	//Paints the cell and its filled direct neighbours.
	private void spread_fill(int i, int j, int tp)
	{
		grid[i * 11 + j] = tp;

		// The guards use > 0, so neighbours in row 0 or column 0 are never painted.
		if(i - 1 > 0)
			if(grid[(i-1) * 11 + j] == 1)
				grid[(i-1) * 11 + j] = tp;

		if(i + 1 < 16)
			if(grid[(i + 1) * 11 + j] == 1)
				grid[(i + 1) * 11 + j] = tp;

		if(j - 1 > 0)
			if(grid[i * 11 + j - 1] == 1)
				grid[i * 11 + j - 1] = tp;

		if(j + 1 < 11)
			if(grid[i * 11 + j + 1] == 1)
				grid[i * 11 + j + 1] = tp;
	}

	//Paints the cell, the filled cell in row i - 1 and the filled diagonal cells in row i + 1.
	private void spread_fill_special(int i, int j, int tp)
	{
		grid[i * 11 + j] = tp;

		if(i - 1 > 0)
			if(grid[(i-1) * 11 + j] == 1)
				grid[(i-1) * 11 + j] = tp;
		if(i + 1 < 16) 
		{
			if(j - 1 > 0) 
				if(grid[(i + 1) * 11 + j - 1] == 1)
					grid[(i + 1) * 11 + j - 1] = tp;

			if(j + 1 < 11)
				if(grid[(i + 1) * 11 + j + 1] == 1)
					grid[(i + 1) * 11 + j + 1] = tp;
		}
	}

	//Randomly paints filled cells and some of their neighbours with picture types.
	private void spread_fill_regions()
	{
		for(int i = 0; i < 16; i++)
			for(int j = 0; j < 11; j++)
			{
				// Each filled cell is picked with a chance of 1 in 4. Only cells still 1 are
				// painted or spread into, so power-ups and earlier paint stay.
				if(randomInt(0, 3) == 0)
					if(grid[i * 11 + j] == 1)
					{
						int r = cell_picture_types[randomInt(0, cell_picture_types.length - 1)];

						if(r == 6) {
							if(randomInt(0, 2) == 0) {
								r = randomInt(0, cell_picture_types.length - 1);
							}
						}

						if(randomInt(0, 1) == 0)
							spread_fill_special(i, j, r);
						else
							spread_fill(i, j, r);
					}
			}
	}

	public void markRightmost() {
		for(int i = 0; i < 16; i++) {
			for(int j = 10; j >= 0; j--) {
				// Per row, the last non-empty cell becomes 2 and loses its picture option.
				if(grid[i * 11 + j] != 0)
				{
					grid[i * 11 + j] = 2;
					picture_options[i * 11 + j] = 0;
					break;
				}
			}  
		}
	}

	public void generate() {

		/////////Choose mode type
		rand.setSeed(System.currentTimeMillis()); //Seed from the clock.
		has_bonus_ship = false;
		mode = randomInt(0, 6);
		switch(mode)
		{
		case 0:
			{
				px = 1;
				py = 1;
				power = 1;
				difficulty = randomInt(80, 134);
			}
			break;
		case 1:
			{
				px = 3;
				py = 2;
				power = 2;
				difficulty = randomInt(85, 134);
			}
			break;
		case 2:
			{
				px = 3;
				py = 2;
				power = 2;
				difficulty = randomInt(65, 134);
			}
			break;
		case 3:
			{
				px = 3;
				py = 2;
				power = 2;
				difficulty = randomInt(55, 109);
			}
			break;
		case 4:
			{
				px = 1;
				py = 1;
				power = 1;
				difficulty = randomInt(65, 114);
			}
			break;
		case 5:
			{
				px = 1;
				py = 1;
				power = 1;
				difficulty = randomInt(95, 149);
			}
			break;
		case 6:
			{
				px = 1;
				py = 1;
				power = 1;
				difficulty = randomInt(100, 119);
				boolean searching = true;

				while(searching)
				{   
					x1 = randomInt(0, 10);
					y1 = randomInt(0, 15);

					x2 = randomInt(0, 10);
					y2 = randomInt(0, 15);

					x3 = randomInt(0, 10);
					y3 = randomInt(0, 15);

					int s = 13; //The larger, the further apart the areas must be.
					// With s = 13 these are 101 and 67. All three pairwise squared distances must
					// lie strictly between them, and the loop retries until they do.
					int upper = 3 * s * s / 5; //Upper bound of squared distance
					int lower = 2 * s * s / 5; //Lower bound of squared distance

					int l1 = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
					int l2 = (x3 - x1) * (x3 - x1) + (y3 - y1) * (y3 - y1);
					int l3 = (x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2);

					if(l1 > lower && l2 > lower && l3 > lower && l1 < upper && l2 < upper && l3 < upper)
					{
						searching = false;
					}
				} 
			}
			break;
		}

		///Produce the picture
		for(int i = 0; i < 16; i++)
			for(int j = 0; j < 11; j++)
			{
				grid[i * 11 + j] = get_tile(i, j);
			}

		//Additional stuff depending on the map type.
		if(mode == 2 || mode == 3 || mode == 5)
		{
			if(randomInt(0, 9) > 4) {
				markRightmost();
			}
		}

		//Generate power-ups.
		generate_powerups();

		//Choose picture of the box
		spread_fill_regions();

		//Try small ships.
		generate_ships();

		//If no bonus ship was placed, put one extra power-up on a plain filled cell.
		//The mode field is reused as the attempt counter.
		int cell = 28;
		// After this point mode no longer holds the level mode, so get_tile must not be called
		// again.
		mode = 0;
		// Cell 28 is tried first, then random cells, until one holds 1. generate clears the flag
		// first, so every level gets a bonus ship or this power-up, of type 7 or type 12.
		while(!has_bonus_ship && grid[cell] != 1 && mode < 254) {
			cell = randomInt(0, 255);
			mode++;
		}
		if(!has_bonus_ship && grid[cell] == 1) {
			grid[cell] = 9;
			picture_options[cell] = 1 + (randomInt(0, 1) == 0 ? 7 : 12); 
			has_bonus_ship = true;
		}
	}

	public LevelGenerator() {
		// Only the first 16 * 11 = 176 entries form the grid. The power-up search and the fallback
		// draw indices up to 255.
		grid = new int[256];
		picture_options = new int[256];
	}
}
