/*
 * Stand-in for the app's REST gateway (which cannot be had here): the filter and sort language the
 * client's queries send (crud/ScalarFilter, VectorFilter, OMQuery), parsed and evaluated against the
 * stored objects.
 *
 *   expr    := and ( OR and )*
 *   and     := primary ( AND primary )*
 *   primary := '(' expr ')' | name op literal | name IS [NOT] NULL | name [I]LIKE literal
 *   op      := = | != | < | <= | > | >= | @> | <@ | &&
 *   literal := 'text with '' doubled' | number | true | false | NULL      names may be dotted (a.b)
 */
package com.melvonix.tpg.gateway;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

abstract class Filter {
    abstract boolean test(Store store, JSONObject obj);

    static final class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }

    static Filter parse(String text) throws ParseException {
        Parser parser = new Parser(text);
        Filter filter = parser.expr();
        parser.skip();
        if (parser.pos < text.length()) throw new ParseException("Unexpected text at " + parser.pos + ": " + text.substring(parser.pos));
        return filter;
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        boolean word(String w) {
            skip();
            int end = pos + w.length();
            if (end <= s.length() && s.regionMatches(true, pos, w, 0, w.length())
                && (end == s.length() || !Character.isLetterOrDigit(s.charAt(end)) && s.charAt(end) != '_')) {
                pos = end;
                return true;
            }
            return false;
        }

        boolean symbol(String sym) {
            skip();
            if (s.startsWith(sym, pos)) {
                pos += sym.length();
                return true;
            }
            return false;
        }

        Filter expr() throws ParseException {
            Filter left = and();
            while (word("OR")) {
                Filter a = left, b = and();
                left = new Filter() {
                    boolean test(Store st, JSONObject o) {
                        return a.test(st, o) || b.test(st, o);
                    }
                };
            }
            return left;
        }

        Filter and() throws ParseException {
            Filter left = primary();
            while (word("AND")) {
                Filter a = left, b = primary();
                left = new Filter() {
                    boolean test(Store st, JSONObject o) {
                        return a.test(st, o) && b.test(st, o);
                    }
                };
            }
            return left;
        }

        Filter primary() throws ParseException {
            if (symbol("(")) {
                Filter inner = expr();
                if (!symbol(")")) throw new ParseException("Missing ) at " + pos);
                return inner;
            }
            String name = name();
            if (word("IS")) {
                boolean not = word("NOT");
                if (!word("NULL")) throw new ParseException("Expected NULL at " + pos);
                return new Filter() {
                    boolean test(Store st, JSONObject o) {
                        return (value(st, o, name) == null) != not;
                    }
                };
            }
            boolean ilike = word("ILIKE");
            if (ilike || word("LIKE")) {
                Object pattern = literal();
                Pattern regex = likePattern(String.valueOf(pattern), ilike);
                return new Filter() {
                    boolean test(Store st, JSONObject o) {
                        Object v = value(st, o, name);
                        return v != null && regex.matcher(text(v)).matches();
                    }
                };
            }
            for (String op : new String[] {"@>", "<@", "&&", "!=", "<>", "<=", ">=", "=", "<", ">"}) {
                if (symbol(op)) {
                    Object literal = literal();
                    return new Filter() {
                        boolean test(Store st, JSONObject o) {
                            return compare(value(st, o, name), op, literal);
                        }
                    };
                }
            }
            throw new ParseException("Expected an operator after " + name + " at " + pos);
        }

        String name() throws ParseException {
            skip();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) pos++;
            if (start == pos) throw new ParseException("Expected a property name at " + pos);
            return s.substring(start, pos);
        }

        Object literal() throws ParseException {
            skip();
            if (pos < s.length() && s.charAt(pos) == '\'') {
                StringBuilder b = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= s.length()) throw new ParseException("Unterminated string");
                    char c = s.charAt(pos++);
                    if (c == '\'') {
                        if (pos < s.length() && s.charAt(pos) == '\'') {
                            b.append('\'');
                            pos++;
                        } else {
                            return b.toString();
                        }
                    } else {
                        b.append(c);
                    }
                }
            }
            if (word("NULL")) return null;
            if (word("TRUE")) return Boolean.TRUE;
            if (word("FALSE")) return Boolean.FALSE;
            int start = pos;
            while (pos < s.length() && "+-.0123456789eE".indexOf(s.charAt(pos)) >= 0) pos++;
            if (start == pos) throw new ParseException("Expected a value at " + pos);
            return Double.valueOf(s.substring(start, pos));
        }
    }

    static Pattern likePattern(String like, boolean caseInsensitive) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            // A backslash escapes the next character, as in SQL's LIKE.
            if (c == '\\' && i + 1 < like.length()) regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            else if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL | (caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
    }

    /** The value of a (dotted) property: a reference reads as its id, JSON null as null. */
    static Object value(Store store, JSONObject obj, String name) {
        Object current = obj;
        String[] steps = name.split("\\.");
        for (int i = 0; i < steps.length; i++) {
            if (i > 0 && Store.isReference(current) && !steps[i].equals("id")) current = store.get(((JSONObject) current).optString("id"));
            if (!(current instanceof JSONObject)) return null;
            current = ((JSONObject) current).opt(steps[i]);
        }
        if (current == null || current == JSONObject.NULL) return null;
        if (Store.isReference(current)) return ((JSONObject) current).optString("id");
        return current;
    }

    static String text(Object v) {
        return v instanceof JSONObject ? ((JSONObject) v).optString("id") : String.valueOf(v);
    }

    /** Array literal '{"a","b"}' as the client writes it, or a stored JSON array, as a set of strings. */
    static Set<String> set(Object v) {
        Set<String> result = new HashSet<>();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) result.add(norm(text(a.opt(i))));
        } else if (v instanceof String) {
            String body = ((String) v).trim();
            if (body.startsWith("{")) body = body.substring(1, body.length() - 1);
            StringBuilder b = new StringBuilder();
            boolean quoted = false, any = false;
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '\\' && i + 1 < body.length()) {
                    b.append(body.charAt(++i));
                } else if (c == '"') {
                    quoted = !quoted;
                    any = true;
                } else if (c == ',' && !quoted) {
                    result.add(norm(b.toString()));
                    b.setLength(0);
                    any = false;
                } else {
                    b.append(c);
                    any = true;
                }
            }
            if (any || b.length() > 0) result.add(norm(b.toString()));
        }
        return result;
    }

    private static String norm(String s) {
        return Store.isUuid(s) ? s.toLowerCase(Locale.ROOT) : s;
    }

    static boolean compare(Object v, String op, Object literal) {
        switch (op) {
            case "@>": return v != null && set(v).containsAll(set(literal));
            case "<@": return v != null && set(literal).containsAll(set(v));
            case "&&": {
                if (v == null) return false;
                Set<String> s = set(v);
                s.retainAll(set(literal));
                return !s.isEmpty();
            }
            default:
        }
        if (v == null || literal == null) return false;
        int c = order(v, literal);
        switch (op) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            default: return c >= 0;
        }
    }

    /** Numbers by value, dates by instant, UUIDs without case, booleans and text as text. */
    static int order(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.compare(Double.parseDouble(text(a)), Double.parseDouble(text(b)));
            } catch (NumberFormatException ignored) {
                // fall through to text
            }
        }
        String x = text(a), y = text(b);
        java.util.Date dx = Store.parseIso(x), dy = Store.parseIso(y);
        if (dx != null && dy != null) return dx.compareTo(dy);
        if (Store.isUuid(x) && Store.isUuid(y)) return x.compareToIgnoreCase(y);
        return x.compareTo(y);
    }

    /** sort=a,-b: ascending puts nulls last, descending first (as the database does); ties by createdAt, id. */
    static Comparator<JSONObject> sort(Store store, String sort) {
        List<Comparator<JSONObject>> parts = new ArrayList<>();
        if (sort != null) {
            for (String field : sort.split(",")) {
                String f = field.trim();
                if (f.isEmpty()) continue;
                boolean desc = f.startsWith("-");
                String name = desc || f.startsWith("+") ? f.substring(1) : f;
                Comparator<JSONObject> c = (o1, o2) -> {
                    Object a = value(store, o1, name), b = value(store, o2, name);
                    if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
                    return order(a, b);
                };
                parts.add(desc ? c.reversed() : c);
            }
        }
        parts.add((o1, o2) -> order(o1.optString("createdAt"), o2.optString("createdAt")));
        parts.add((o1, o2) -> o1.optString("id").compareToIgnoreCase(o2.optString("id")));
        return (o1, o2) -> {
            for (Comparator<JSONObject> c : parts) {
                int r = c.compare(o1, o2);
                if (r != 0) return r;
            }
            return 0;
        };
    }
}
