/*
 * Parses a comma-separated program of typed tokens into operator, constant and variable elements,
 * and keeps a name-to-object table for reflective calls. Run splits the text with splitElements,
 * then parseElement dispatches on each token's first character: 'o' for operators, 'c' for
 * constants, 'v' for variables, with parseValue decoding type-tagged literals. Operator.Create
 * maps each operator type to a subclass whose Apply works on an array of elements. The reflective
 * helpers resolve classes by name through getClass, primitive keywords included. create swallows
 * failures and the invoke overloads log them, so each returns null on failure.
 */
package shared.MobileVoip;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class Reflex {

	/**
	 * Holds objects registered through define; the string-keyed invoke looks its caller up here.
	 * Hashtable rejects null keys and values with a NullPointerException.
	 */
	private Hashtable<String, Object> definedObjects = new Hashtable<String, Object>();
	
	private String[] splitElements(String value)
	{
		// Splits on commas not preceded by a backslash and consumes any whitespace after them,
		// then unescapes "\," to ",". For example, the text cSa\, b, ci5 yields "cSa, b" and
		// "ci5".
		String[] elements = value.split("(?<!\\\\),\\s*");
		int i = 0;
		for(String el : elements)
		{
			// Writes each unescaped token back into the same array at its original index.
			elements[i++] = el.replace("\\,", ",");
		}
		return elements;
	}
	
	public void Run(String reflexCode) throws Throwable
	{
		String[] elements = splitElements(reflexCode);
		
		// One element per token, kept in the same order as the source text.
		Element[] commandStack = new Element[elements.length];
		int i = 0;
		for(String element : elements)
		{
			commandStack[i++] = parseElement(element);
		}
	}
	
	private Element parseElement(String element) throws Throwable
	{
		Element result = null;
		
		// An empty token, for example one produced by a leading comma, throws
		// StringIndexOutOfBoundsException here.
		switch(element.charAt(0))
		{
			case 'o':
				result = parseOperator(element, 1);
				break;
			case 'c':
				result = parseConstant(element, 1);
				break;
			case 'v':
				result = parseVariable(element, 1);
				break;
			default:
				throw new Exception(String.format("Unknown element type: %s", element.charAt(0)));
		}
		return result;

	}
	
	private Variable parseVariable(String element, int position) throws Throwable
	{
		// A token is either 'v' plus a name, or 'v' plus name.typedValue, e.g. "vcount.i3" gives
		// Variable "count" holding Integer 3. The split is on every dot and only parts[1] is
		// parsed, so "vx.d1.5" stores Double 1.0.
		if(element.indexOf('.', position) != -1)
		{
			String[] parts = element.substring(position).split("\\.");
			
			Object obj = parseValue(parts[1], 0);
			return new Variable(parts[0], obj);
		}
		else
		{
			return new Variable(element.substring(position));
		}
	}
	
	/**
	 * The type tag follows the 'c': "ci42" gives Integer 42 and "cShello" gives "hello".
	 */
	private Constant parseConstant(String element, int position) throws Throwable
	{
		return new Constant(parseValue(element,position));
	}
	
	private Operator parseOperator(String element, int position) throws Throwable
	{
		// The second character picks the operator; '!', 'c', 'i' and 's' get arity 1, all others
		// 2. An unrecognised character returns null instead of throwing.
		switch(element.charAt(position))
		{
			case '*':
				return Operator.Create(Operator.Type.Multiply, 2);
			case '+':
				return Operator.Create(Operator.Type.Add, 2);
			case '/':
				return Operator.Create(Operator.Type.Divide, 2);
			case '&':
				return Operator.Create(Operator.Type.And, 2);
			case '|':
				return Operator.Create(Operator.Type.Or, 2);
			case '!':
				return Operator.Create(Operator.Type.Not, 1);
			case '=':
				return Operator.Create(Operator.Type.Equals, 2);
			case '-':
				return Operator.Create(Operator.Type.Substract,2);
			case '^':
				return Operator.Create(Operator.Type.Xor,2);
			case '>':
				return Operator.Create(Operator.Type.GreaterThan,2);
			case '<':
				return Operator.Create(Operator.Type.LessThan,2);
			case 'c':
				return Operator.Create(Operator.Type.Contruct,1);
			case 'i':
				return Operator.Create(Operator.Type.Invoke,1);
			case 's':
				return Operator.Create(Operator.Type.Skip,1);
			case '#':
				return Operator.Create(Operator.Type.Define,2);
		}
		return null;
	}
	
	private Object parseValue(String element, int pos) throws Exception
	{
		// A tag letter is followed by the literal. S is the rest as a string, y byte, b boolean, f
		// float, d double, s short, i int, l long, and c takes only the single character after the
		// tag. Boolean.parseBoolean turns anything but "true" (case-insensitive) into false, while
		// the numeric parsers throw NumberFormatException on bad text.
		switch(element.charAt(pos))
		{
			case 'S':
				return element.substring(pos+1);
			case 'y':
				return Byte.parseByte(element.substring(pos+1));
			case 'b':
				return Boolean.parseBoolean(element.substring(pos+1));
			case 'f':
				return Float.parseFloat(element.substring(pos+1));
			case 'd':
				return Double.parseDouble(element.substring(pos+1));
			case 's':
				return Short.parseShort(element.substring(pos+1));
			case 'i':
				return Integer.parseInt(element.substring(pos+1));
			case 'l':
				return Long.parseLong(element.substring(pos+1));
			case 'c':
				return element.charAt(pos+1);
			default:
				throw new Exception(String.format("Unknown value type: %s", element.charAt(pos)));
		}
	}
	
	/**
	 * Resolves each name with getClass, so any unresolvable name leaves a null entry at its
	 * position.
	 */
	private static Class[] getClasses(String[] classes)
	{
		int i = 0;
		Class[] result = new Class[classes.length];
		for(String classN : classes)
		{
			result[i++] = getClass(classN);
		}
		return result;
	}
	
	/**
	 * Primitive keywords map to their class literals because Class.forName cannot resolve them.
	 * Any other name must be a fully qualified class name, and a lookup failure returns null.
	 */
	private static Class getClass(String p)
	{
		if(p.contentEquals("int"))
		{
			return int.class;
		}
		else if(p.contentEquals("long"))
		{
			return long.class;
		}
		else if(p.contentEquals("double"))
		{
			return double.class;
		}
		else if(p.contentEquals("float"))
		{
			return float.class;
		}
		else if(p.contentEquals("boolean"))
		{
			return boolean.class;
		}
		else if(p.contentEquals("char"))
		{
			return char.class;
		}
		else if(p.contentEquals("byte"))
		{
			return byte.class;
		}
		else if(p.contentEquals("void"))
		{
			return void.class;
		}
		else if(p.contentEquals("short"))
		{
			return short.class;
		}
		else
		{
			try
			{
				return Class.forName(p);
			} catch(Throwable t) {}
		}
		return null;
	}
	
	/**
	 * If create fails it returns null, and storing that null in the Hashtable throws
	 * NullPointerException.
	 */
	private void createAndDefine(String name, String className, String[] argsClassName, Object[] args)
	{
		Object o = create(className, argsClassName, args);
		define(name, o);
	}
	
	private static Object create(String className)
	{
		return create(className, null, null);
	}
	
	/**
	 * A null argsClassName selects the public no-argument constructor; otherwise parameter types
	 * must match the named classes exactly. Every exception, including an unresolvable class, is
	 * swallowed and null is returned.
	 */
	private static Object create(String className, String[] argsClassName, Object[] args)
	{
		Object o = null;
		try {
			if(argsClassName == null)
			{
				o = getClass(className).getConstructor().newInstance();
			}
			else
			{
				o = getClass(className).getConstructor(getClasses(argsClassName)).newInstance(args);
			}
		} catch(Throwable t){}
		
		return o;
	}
	
	public void define(String name, Object obj)
	{
		definedObjects.put(name, obj);
	}
	
	/**
	 * Calls a public method with an exact signature on the object registered under caller. An
	 * unknown name causes a NullPointerException that is caught and logged, and null is returned,
	 * just as for a void method.
	 */
	private Object invoke(String caller, String methodName, String[] parameterNames, Object[] parameters)
	{
		Object res = null;
		try
		{
			Object clss = definedObjects.get(caller);
			Method method = clss.getClass().getMethod(methodName, getClasses(parameterNames));
			res = method.invoke(clss, parameters);
		}
		catch(Throwable t)
		{
			Log.wtf("fx", t);
		}
		
		return res;
	}
	
	private static Object invoke(Object caller, String methodName, String[] parameterNames, Object[] parameters)
	{
		Object res = null;
		try
		{
			Method method = caller.getClass().getMethod(methodName, getClasses(parameterNames));
			res = method.invoke(caller, parameters);
		}
		catch(Throwable t)
		{
			Log.wtf("fx", t);
		}
		
		return res;
	}
	
	/**
	 * Takes already-resolved Class objects. Wrapper classes such as Integer do not match a method
	 * declared with int, because getMethod compares types exactly.
	 */
	private static Object invoke(Object caller, String methodName, Class[] parameterNames, Object[] parameters)
	{
		Object res = null;
		try
		{
			Method method = caller.getClass().getMethod(methodName, parameterNames);
			res = method.invoke(caller, parameters);
		}
		catch(Throwable t)
		{
			Log.wtf("fx", t);
		}
		
		return res;
	}
	
	/**
	 * Base of every parsed token; operators are named after their type and variables by their own
	 * name.
	 */
	private static class Element
	{
		public String name;

		public Element(String name)
		{
			this.name = name;
		}
		
	}
	
	public static abstract class Operator extends Element
	{
		public enum Type
		{
			And,
			Or,
			Not,
			Xor,
			Equals,
			GreaterThan,
			LessThan,
			Multiply,
			Substract,
			Add,
			Divide,
			Define,
			Contruct,
			Skip, 
			Invoke
		}
		
		public Type type;
		/**
		 * Arity recorded by the caller of Create; Calculation ignores it and always uses 2.
		 */
		public int parameterSize;
		protected Operator(Type type, int parameterSize)
		{
			super(type.toString());
			this.type = type;
			this.parameterSize = parameterSize;
		}
		
		/**
		 * Skip, Invoke, Construct and Define get their own subclasses, while every arithmetic,
		 * comparison and logic type shares Calculation. An unhandled type throws.
		 */
		public static Operator Create(Type type, int parameterSize) throws Exception
		{
			switch(type)
			{
				case Skip:
					return new Skip(parameterSize);
				case Invoke:
					return new Invoke(parameterSize);
				case Contruct:
					return new Construct(parameterSize);
				case Define:
					return new Define();
				case Divide:
				case Add:
				case Substract:
				case Multiply:
				case LessThan:
				case GreaterThan:
				case Xor:
				case Equals:
				case Or:
				case And:
				case Not:
					return new Calculation(type);
			}
			throw new Exception("Unknown type");
		}
		
		public abstract Element Apply(Element[] parameters) throws Throwable;
	}
	
	/**
	 * A literal value; every constant carries the fixed name "Contant".
	 */
	public static class Constant extends Variable
	{
		public Constant(Object value){
			super("Contant", value);
		}
	}
	
	public static class Variable extends Element
	{
		public Object value;
		
		public Variable(String name)
		{
			super(name);
			this.value = null;
		}
		
		public Variable(String name, Object value)
		{
			super(name);
			this.value = value;
		}
		
		public Variable calculate(Operator.Type calc, Variable var)
		{
			return null;
		}
	}
	
	public static class Skip extends Operator
	{
		public Skip(int parameterSize) {
			super(Type.Skip, parameterSize);
		}

		@Override
		public Element Apply(Element[] parameters) throws Throwable
		{
			return null;
		}
		
	}
	
	public static class Invoke extends Operator
	{
		public Invoke(int parameterSize) {
			super(Type.Invoke, parameterSize);
		}

		@Override
		public Element Apply(Element[] parameters) throws Throwable
		{
			// parameters[0] holds the caller string, parameters[1] the method name, and the rest
			// are arguments. Fewer than two parameters make the size negative and throw
			// NegativeArraySizeException.
			Class[] classes = new Class[parameters.length-2];
			Object[] objects = new Object[parameters.length-2];
			
			for(int i = 2; i < parameters.length; i++)
			{
				Element o = parameters[i];
				// Argument types are the runtime classes of the values, so a null value throws
				// NullPointerException here.
				classes[i-2] = ((Variable)o).value.getClass();
				objects[i-2] = ((Variable)o).value;
			}
			
			// The String and Class[] arguments resolve to the static Object overload, so the
			// method is called on the caller string itself rather than on an object from
			// definedObjects.
			return new Constant(invoke((String)((Variable)parameters[0]).value, (String)((Variable)parameters[1]).value, classes, objects));
		}
		
	}
	
	public static class Construct extends Operator
	{
		public Construct(int parameterSize) {
			super(Type.Contruct, parameterSize);
		}

		@Override
		public Element Apply(Element[] parameters) throws Throwable {
			throw new Exception("Unknown type");
		}
		
	}
	
	public static class Calculation extends Operator
	{
		public Calculation(Type type)
		{
			// Arity is fixed at 2 for every calculation type, Not included.
			super(type, 2);
		}

		@Override
		public Element Apply(Element[] parameters) throws Throwable
		{
			switch(type)
			{
				case Add:
				case And:
				case Divide:
				case Equals:
				case GreaterThan:
				case LessThan:
				case Multiply:
				case Or:
				case Substract:
				case Xor:
				case Not:
					// Delegates to the first operand's calculate, passing the operator type and
					// the second operand.
					return ((Variable)parameters[0]).calculate(type, (Variable)parameters[1]);
						
			}
			throw new Exception("Unknown type");
		}
	}
	
	public static class Define extends Operator
	{
		public Define() {
			super(Type.Define, 2);
		}

		@Override
		public Element Apply(Element[] parameters) throws Throwable
		{
			throw new Exception("Unknown type");
		}
	}
}
