/*
 * Groups the comparator enums that the filter entities use, one enum per kind of criterion. Each
 * constant carries a short visual symbol, and getVisual returns it. The filters' int setters index
 * into Text.values(), so the order of the Text constants decides what each stored number means.
 */
package de.garvovio.banking.database.vo;

public interface FilterComparator
{
	
	public enum Amount
	{
		/**
		 * Amount and Date share the same symbols in a different order, and both show BETWEEN as
		 * "-".
		 */
		GREATER(">"), LESS("<"), EQUAL("="), BETWEEN("-");
		
		private final String visual;
		
		private Amount(final String visual)
		{
			this.visual = visual;
		}
		
		public String getVisual()
		{
			return visual;
		}
	}
	
	public enum Date
	{
		BETWEEN("-"), EQUAL("="), GREATER(">"), LESS("<");
		
		private final String visual;
		
		private Date(final String visual)
		{
			this.visual = visual;
		}
		
		public String getVisual()
		{
			return visual;
		}
	}
	
	public enum Text
	{
		/**
		 * Order matters: the int comparator setters map 0 to CONTAINS, 1 to CONTAINS_NOT, 2 to
		 * STARTS_WITH and 3 to ENDS_WITH.
		 */
		CONTAINS("c"), CONTAINS_NOT("n"), STARTS_WITH("s"), ENDS_WITH("e");
		
		private final String visual;
		
		private Text(final String visual)
		{
			this.visual = visual;
		}
		
		public String getVisual()
		{
			return visual;
		}
	}
	
	public enum Bank
	{
		EQUAL("=");
		
		private final String visual;
		
		private Bank(final String visual)
		{
			this.visual = visual;
		}
		
		public String getVisual()
		{
			return visual;
		}
	}
	
	public enum PaymentType
	{
		EQUAL("="), UNEQUAL("!=");
		
		private final String visual;
		
		private PaymentType(final String visual)
		{
			this.visual = visual;
		}
		
		public String getVisual()
		{
			return visual;
		}
	}
	
	public enum SendState
	{
		EQUAL("=");
		
		private final String visual;

		private SendState(String visual) {
			this.visual = visual;
		}

		public String getVisual() {
			return visual;
		}
		
		
	}

}
