/*
 * Expands ${name} placeholders in a string by looking each name up in a local map, then a global
 * map. resolveObjectExpression splits the input into literal text and looked-up values.
 * resolveStringExpression joins those parts back into a string, passing IEntityResolvable values
 * through the given entity resolvers together with the caller's authentication. The shorter
 * overloads call it with null resolvers or a null bean resolver. An unresolved name either throws
 * UnresolvedExpressionException or is kept as its ${name} text, depending on throwUnResolved.
 */
package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.security.DharmaAuthentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolve expressions in strings
 *
 */
@SuppressWarnings({"unchecked", "serial", "unused" })
public class ResolveExpressionUtils {

	// Plain map lookup with a String cast. A non-String value fails the cast, which
	// resolveObjectExpression turns into a DharmaException.
	public static final BeanPropertyResolver SIMPLE_MAP_PROPERTY_RESOLVER = new BeanPropertyResolver() {
		public String getProperty(Map obj, String name) {
			return (String) obj.get(name);
		}

	};

	public static String resolveStringExpression(String s,
			Map globalContext,
			Map localContext,
			boolean throwUnResolved,
			DharmaAuthentication auth) {
		return resolveStringExpression(
				s,
				globalContext,
				localContext,
				throwUnResolved,
				(IEntityResolver[])null,
				(BeanPropertyResolver)null, auth);
	}

	public static String resolveStringExpression(String s,
			Map globalContext,
			Map localContext,
			boolean throwUnResolved,
			BeanPropertyResolver beanPropertyResolver, DharmaAuthentication auth) {
		return resolveStringExpression(
				s,
				globalContext,
				localContext,
				throwUnResolved,
				(IEntityResolver[])null,
				beanPropertyResolver, auth);
	}

	public static String resolveStringExpression(String s,
			Map globalContext,
			Map localContext,
			boolean throwUnResolved,
			IEntityResolver[] resolvers, DharmaAuthentication auth) {
		return resolveStringExpression(
				s,
				globalContext,
				localContext,
				throwUnResolved,
				resolvers,
				(BeanPropertyResolver)null, auth);
	}

	public static String resolveStringExpression(String s,
			Map globalContext,
			Map localContext,
			boolean throwUnResolved,
			IEntityResolver[] resolvers,
			BeanPropertyResolver beanPropertyResolver, DharmaAuthentication auth) {
		Object[] resolvedObjects = resolveObjectExpression(
				s,
				globalContext,
				localContext,
				throwUnResolved,
				beanPropertyResolver);
		// Only a null input gives null parts, so null is returned.
		if(null == resolvedObjects) return s;
		StringBuilder sb = new StringBuilder(1024);
		for(Object obj : resolvedObjects){
			// Resolvers are tried in order and the first non-null result wins. When none resolves
			// and throwUnResolved is false, the object adds nothing to the output.
			if(obj instanceof IEntityResolvable){
				boolean resolved = false;
				if(resolvers != null){
					for(IEntityResolver resolver : resolvers){
						Object res = resolver.resolve((IEntityResolvable)obj, auth);
						if(res != null){
							resolved = true;
							sb.append(String.valueOf(res));
							break;
						}
					}
				}
				if(!resolved && throwUnResolved){
					throw new UnresolvedExpressionException(
							Dharma.msg("Dharma.util.ResolveExpressionUtils.ContextClassResolutionError", new Object[]{ obj.getClass().getName() }));
				}
			} else {
				sb.append(String.valueOf(obj));
			}

		}
		return sb.toString();
	}

	// Matches ${, one or more characters other than }, then }. A bare ${} does not match and stays
	// as literal text.
	private static final Pattern context_pattern = Pattern.compile("\\$\\{[^\\}]+\\}");

	public static Object[] resolveObjectExpression(String input, Map globalContext, Map localContext, boolean throwUnResolved, BeanPropertyResolver beanPropertyResolver){
		if(null == input) return null;
		// Shorter than ${x}, the smallest placeholder, so the input is returned whole as a single
		// part.
		if(4 > input.length()) return new Object[]{ input };
		Object[] result = new Object[0];
		try {
			List buff = new ArrayList();
			Matcher matcher = context_pattern.matcher(input);
			int prevEnd = 0;
			// For example, "Hi ${who}!" with who mapped to "Bob" gives the parts "Hi ", "Bob" and
			// "!".
			while(matcher.find()){
				int curStart = matcher.start();
				String clear = input.substring(prevEnd, curStart);
				if(clear.length() != 0){
					buff.add(clear);
				}
				// Strips the leading ${ and the trailing }, so ${user.name} gives user.name.
				String name = input.substring(curStart + 2, matcher.end() - 1);
				Object value = null;
				if(localContext != null){
				    if (beanPropertyResolver == null) {
                        // try first full name '${expression}' as in-place lookup
                        // then try bean expression against context
                        value = localContext.get(name);
                        if (value == null)
                            value = BeanUtils.getProperty(localContext, name, false);
				    } else {
						value = beanPropertyResolver.getProperty(localContext, name);
					}
		        }
				// The global map is consulted only when the local lookup gave null, so local
				// entries shadow global ones.
				if(null == value && globalContext != null){
                    if (beanPropertyResolver == null) {
                        value = globalContext.get(name);
                        if (value == null)
                            value = BeanUtils.getProperty(globalContext, name, false);
                    } else {
                        value = beanPropertyResolver.getProperty(globalContext, name);
                    }
				}
				if(null == value){
					if(throwUnResolved){
						throw new UnresolvedExpressionException(Dharma.msg(
								"Dharma.util.ResolveExpressionUtils.ContextResolutionError",
								new Object[]{ name, input }));
					} else {
						// Keeps the placeholder text so that the string can be resolved again
						// later.
						buff.add("${" + name + "}");
					}
				} else {
					buff.add(value);
				}
				prevEnd = matcher.end();
			}
			String clear = input.substring(prevEnd);
			if(clear.length() != 0){
				buff.add(clear);
			}
			result = buff.toArray();
		} catch (DharmaException ex) {
			throw ex;
		} catch (Throwable e){
			throw new DharmaException(e.getMessage());
		}
		return result;
	}

	// Callback that replaces the default lookup of exact key first, then bean property path.
	public static interface BeanPropertyResolver {
		public String getProperty(Map entity, String name);
	}

}
