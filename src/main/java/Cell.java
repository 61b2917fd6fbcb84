public final class Cell 
{
	public int row;
	public int column;
	public int value;
	public int weight;
	public int age;
	public boolean filled;
}
