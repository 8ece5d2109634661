// Stand-in for the university library's server, which can't be had here. A plain HTTP server on
// 127.0.0.1 that answers every call the app makes (../shared/server-api.md) from a small
// catalogue, users, loans, reservations, folders, requests, board posts and tag UIDs, seeded from
// library-data.json beside this file and held in memory. Every answer is computed from that state
// and the request; calls that change the state change it.
package librarystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryServer {

	static final int PAGE = 10;
	static final String SALT_PREFIX = "AiZdoAGnNMyVmibRH";
	static final String SALT_SUFFIX = "HvEDbxxKwrtyHTJLbxzu";
	static final String NO_USER = "이용자 정보가 확인되지 않습니다.";

	static class Book { String mastid, type, title, author, publisher, year, callno, isbn, indate, connect, link; boolean recommend; }
	static class Copy { String realreg, mastid, copy, location, uid; }
	static class Loan { String user, realreg, lenddate, returdate, returned; boolean renewed; }
	static class Reserve { String user, realreg, date, kind; }
	static class Request { String id, user, title, author, publ, isbn, state; }

	final Map<String, JSONObject> users = new LinkedHashMap<>();
	final Map<String, Book> books = new LinkedHashMap<>();
	final Map<String, Copy> copies = new LinkedHashMap<>();
	final Map<String, String> recordTypes = new LinkedHashMap<>();
	final List<Loan> loans = new ArrayList<>();
	final List<Reserve> reservations = new ArrayList<>();
	final Map<String, List<String>> folders = new HashMap<>();
	final List<Request> requests = new ArrayList<>();
	final List<JSONArray> naver = new ArrayList<>();
	final List<JSONArray> board = new ArrayList<>();
	/** user id → push token of the registered device. */
	public final Map<String, String> pushRegistrations = new HashMap<>();
	public int appStarts;
	private HttpServer http;

	public LibraryServer() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/library-data.json").toPath()), "UTF-8"));
		JSONArray a = data.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) users.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		a = data.getJSONArray("books");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Book b = new Book();
			b.mastid = o.getString("mastid"); b.type = o.getString("type"); b.title = o.getString("title");
			b.author = o.getString("author"); b.publisher = o.getString("publisher"); b.year = o.getString("year");
			b.callno = o.getString("callno"); b.isbn = o.getString("isbn"); b.indate = o.getString("indate");
			b.connect = o.optString("connect"); b.link = o.optString("link"); b.recommend = o.optBoolean("recommend");
			books.put(b.mastid, b);
		}
		JSONObject types = data.getJSONObject("recordTypes");
		for (String code : new String[] { "BK", "SE", "AA", "DK", "NB" }) recordTypes.put(code, types.getString(code));
		for (JSONArray r : rows(data, "copies")) {
			Copy c = new Copy();
			c.realreg = r.getString(0); c.mastid = r.getString(1); c.copy = r.getString(2); c.location = r.getString(3); c.uid = r.getString(4);
			copies.put(c.realreg, c);
		}
		for (JSONArray r : rows(data, "loans")) {
			Loan l = new Loan();
			l.user = r.getString(0); l.realreg = r.getString(1); l.lenddate = r.getString(2); l.returdate = r.getString(3);
			l.renewed = r.getBoolean(4); l.returned = r.getString(5);
			loans.add(l);
		}
		for (JSONArray r : rows(data, "reservations")) {
			Reserve v = new Reserve();
			v.user = r.getString(0); v.realreg = r.getString(1); v.date = r.getString(2); v.kind = r.getString(3);
			reservations.add(v);
		}
		for (JSONArray r : rows(data, "folders")) {
			List<String> ids = new ArrayList<>();
			for (int i = 0; i < r.getJSONArray(1).length(); i++) ids.add(r.getJSONArray(1).getString(i));
			folders.put(r.getString(0), ids);
		}
		for (JSONArray r : rows(data, "requests")) {
			Request q = new Request();
			q.id = r.getString(0); q.user = r.getString(1); q.title = r.getString(2); q.author = r.getString(3);
			q.publ = r.getString(4); q.isbn = r.getString(5); q.state = r.getString(6);
			requests.add(q);
		}
		naver.addAll(rows(data, "naver"));
		board.addAll(rows(data, "board"));
	}

	private static List<JSONArray> rows(JSONObject data, String key) throws Exception {
		List<JSONArray> list = new ArrayList<>();
		JSONArray a = data.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) list.add(a.getJSONArray(i));
		return list;
	}

	/** Listens on 127.0.0.1 on the given port (0 = any free one); returns the port. */
	public int start(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) {
		try {
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				for (int n; (n = in.read()) >= 0;) body.write(n);
				q.putAll(parse(body.toString("UTF-8")));
			}
			String path = ex.getRequestURI().getPath();
			String[] seg = path.substring(1).split("/", -1);
			Object answer;
			synchronized (this) {
				answer = route(path.toLowerCase(), seg, q);
			}
			byte[] out = (answer == null ? "not found" : answer.toString()).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", answer instanceof JSONObject ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> parse(String query) throws Exception {
		Map<String, String> map = new HashMap<>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private Object route(String p, String[] seg, Map<String, String> q) throws Exception {
		if (p.equals("/appstart")) { appStarts++; return new JSONObject().put("count", appStarts); }
		if (p.startsWith("/account/mobileapilogon")) return logon(q);
		if (p.startsWith("/search/detail/")) return detail(seg[2]);
		if (p.equals("/search/") || p.equals("/search")) return search(q);
		if (p.startsWith("/msearch/newbook")) return bookList(sorted(b -> true, Comparator.comparing((Book b) -> b.indate).reversed()), 0);
		if (p.startsWith("/msearch/newnonbook")) return bookList(sorted(b -> !b.type.equals("BK"), Comparator.comparing((Book b) -> b.indate).reversed()), 0);
		if (p.startsWith("/msearch/bestcirculationbook")) return bookList(sorted(b -> loanCount(b) > 0, Comparator.comparing((Book b) -> -loanCount(b))), 0);
		if (p.startsWith("/msearch/recommendation")) return bookList(sorted(b -> b.recommend, Comparator.comparing((Book b) -> b.mastid)), page(q.get("p")));
		if (p.startsWith("/mmylibrary/reserve") && !p.startsWith("/mmylibrary/reservehistory")) return reserve(q);
		if (p.startsWith("/mmylibrary/reservehistory")) return reservationList(q, "reserve");
		if (p.startsWith("/mmylibrary/exchangehistory")) return reservationList(q, "exchange");
		if (p.startsWith("/mmylibrary/cancelreserve/")) return cancelReserve(seg[2], q);
		if (p.startsWith("/mmylibrary/renewal")) return renew(q);
		if (p.startsWith("/mmylibrary/myfoldersave")) return folderSave(q);
		if (p.startsWith("/mmylibrary/myfolderlist")) return folderList(q);
		if (p.startsWith("/mmylibrary/requestbookdelete")) return requestDelete(q);
		if (p.startsWith("/mmylibrary/requestbook")) return requestList(q);
		if (p.equals("/mmylibrary/") || p.equals("/mmylibrary")) return lendList(q);
		if (p.startsWith("/naver/openapisearch")) return naverSearch(q);
		if (p.startsWith("/naver/selectsave")) return requestSave(q);
		if (p.startsWith("/mboard")) return boardList(q);
		if (p.startsWith("/rfid/")) return rfid(p.split("/")[2], seg[2], q);
		if (p.equals("/pushservice")) return push(q);
		return null;
	}

	// ---- accounts ----

	/** Undoes LibtechActivity.scramble: drop the fixed ends, keep each character but the 3 (even
	 * positions) or 2 (odd) salt characters after it, then reverse. */
	static String unscramble(String cipher) {
		if (cipher == null || !cipher.startsWith(SALT_PREFIX) || !cipher.endsWith(SALT_SUFFIX)) return "";
		String body = cipher.substring(SALT_PREFIX.length(), cipher.length() - SALT_SUFFIX.length());
		StringBuilder plain = new StringBuilder();
		for (int at = 0, i = 0; at < body.length(); i++) {
			plain.append(body.charAt(at));
			at += 1 + (i % 2 == 0 ? 3 : 2);
		}
		return plain.reverse().toString();
	}

	private JSONObject user(String id, String pass) {
		JSONObject u = id == null ? null : users.get(id);
		return u != null && u.optString("pass").equals(pass) ? u : null;
	}

	private JSONObject logon(Map<String, String> q) throws Exception {
		JSONObject u = user(unscramble(q.get("userid")), unscramble(q.get("userpass")));
		if (u == null) return new JSONObject().put("libtechAccountLogon", "fail");
		return new JSONObject().put("libtechAccountLogon", "ok").put("libtechAccountName", u.getString("name"))
				.put("libtechAccountUrl", "").put("libtechAccountDepart", u.getString("depart"))
				.put("libtechAccountDepartName", u.getString("departName")).put("libtechAccountSystemlevel", u.getString("systemlevel"))
				.put("libtechAccountStatuscode", u.getString("statuscode")).put("libtechAccountUserlevel", u.getString("userlevel"))
				.put("libtechAccountUserid", u.getString("id")).put("libtechUserInfoAgree", "Y").put("libtechAccountLendEnd", "");
	}

	// ---- catalogue ----

	private Loan currentLoan(String realreg) {
		for (Loan l : loans) if (l.realreg.equals(realreg) && l.returned.isEmpty()) return l;
		return null;
	}

	private int loanCount(Book b) {
		int n = 0;
		for (Loan l : loans) if (copies.get(l.realreg).mastid.equals(b.mastid)) n++;
		return n;
	}

	private List<Book> sorted(Predicate<Book> keep, Comparator<Book> order) {
		List<Book> list = new ArrayList<>();
		for (Book b : books.values()) if (keep.test(b)) list.add(b);
		list.sort(order);
		return list;
	}

	private static int page(String p) {
		try { return Math.max(1, Integer.parseInt(p)); } catch (Exception e) { return 1; }
	}

	private static <T> List<T> pageOf(List<T> all, int page) {
		int from = Math.min(all.size(), (page - 1) * PAGE);
		return all.subList(from, Math.min(all.size(), from + PAGE));
	}

	/** Page 0 is the whole list, for the calls that carry no page. */
	private JSONObject bookList(List<Book> found, int page) throws Exception {
		JSONArray rows = new JSONArray();
		for (Book b : page == 0 ? found : pageOf(found, page)) {
			rows.put(new JSONObject().put("l_mast_id", b.mastid).put("l_image_url", "").put("l_callno", b.callno)
					.put("l_title", b.title).put("l_author", b.author).put("l_publisher", b.publisher)
					.put("l_contain_bool", b.link.isEmpty() ? "false" : "true").put("strConnectID", b.connect));
		}
		return new JSONObject().put("libtechArraySearchList", rows).put("ModelSearchRefine", new JSONArray())
				.put("libtechDetailsIntegerSearchResultCount", found.size());
	}

	private JSONObject search(Map<String, String> q) throws Exception {
		final String term = q.getOrDefault("q", "").toLowerCase();
		final String rt = q.getOrDefault("rt", "");
		Predicate<Book> matches = b -> (b.title + " " + b.author + " " + b.publisher).toLowerCase().contains(term);
		String s = q.getOrDefault("s", "");
		Comparator<Book> order = s.equals("t") ? Comparator.comparing((Book b) -> b.title)
				: s.equals("a") ? Comparator.comparing((Book b) -> b.author)
				: s.equals("y") ? Comparator.comparing((Book b) -> b.year)
				: s.equals("yd") ? Comparator.comparing((Book b) -> b.year).reversed()
				: Comparator.comparing((Book b) -> b.mastid);
		JSONObject answer = bookList(sorted(matches.and(b -> rt.isEmpty() || b.type.equals(rt)), order), q.containsKey("p") ? page(q.get("p")) : 0);
		JSONArray refine = new JSONArray();
		for (Map.Entry<String, String> type : recordTypes.entrySet()) {
			int n = sorted(matches.and(b -> b.type.equals(type.getKey())), order).size();
			if (n > 0) refine.put(new JSONObject().put("l_type", "1").put("l_text", type.getValue() + "(" + n + ")").put("l_parameter_type", type.getKey()));
		}
		return answer.put("ModelSearchRefine", refine);
	}

	private JSONObject detail(String mastid) throws Exception {
		Book b = books.get(mastid);
		if (b == null) return null;
		JSONArray holdings = new JSONArray();
		for (Copy c : copies.values()) {
			if (!c.mastid.equals(mastid)) continue;
			Loan l = currentLoan(c.realreg);
			holdings.put(new JSONObject().put("l_realreg", c.realreg).put("l_special", "null").put("l_volume", "").put("l_copy", c.copy)
					.put("l_holding_html", c.location).put("l_status_html2", l == null ? "대출가능" : "대출중")
					.put("l_lend_html", l == null ? "" : "반납예정일 <span class='textcolorred'>" + l.returdate + "</span>").put("l_ahs_code", ""));
		}
		Book mother = books.get(b.connect);
		return new JSONObject().put("libtechDetailsStringBookImageUrl", "").put("libtechDetailsStringCallno", b.callno)
				.put("libtechDetailsStringBookTitle", b.title).put("libtechDetailsStringBookAuthor", b.author)
				.put("libtechDetailsStringPublisher", b.publisher).put("libtechDetailsStringYear", b.year)
				.put("libtechDetailsStringBookRecordType", b.type).put("libtechDetailsStringBookNaviLinkUrl", "")
				.put("libtechDetailsStringBookLinkUrl", b.link).put("libtechDetailsStringISBN", b.isbn)
				.put("libtechDetailsStringMastid", b.mastid).put("libtechDeatilsStringl_773", mother == null ? "" : mother.title)
				.put("libtechArrayBookNumberList", holdings);
	}

	// ---- my library ----

	private static JSONObject process(String ok, String error) throws Exception {
		return new JSONObject().put("ProcessOk", ok).put("ProcessError", error);
	}

	private JSONObject reserve(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		if (u == null) return process("", NO_USER);
		String id = u.getString("id");
		Copy c = copies.get(q.get("BookId"));
		if (c == null) return process("", "예약할 수 없는 도서입니다.");
		Loan l = currentLoan(c.realreg);
		if (l == null) return process("", "대출 가능한 도서는 예약할 수 없습니다.");
		if (l.user.equals(id)) return process("", "대출중인 도서는 예약할 수 없습니다.");
		for (Reserve v : reservations) if (v.user.equals(id) && v.realreg.equals(c.realreg)) return process("", "이미 예약한 도서입니다.");
		Reserve v = new Reserve();
		v.user = id; v.realreg = c.realreg; v.date = LocalDate.now().toString(); v.kind = "reserve";
		reservations.add(v);
		return process("예약되었습니다.", "");
	}

	private JSONObject history(Copy c, Book b) throws Exception {
		return new JSONObject().put("l_mast_id", b.mastid).put("l_book_id", c.realreg).put("l_image_url", "")
				.put("l_callno", b.callno).put("l_title", b.title).put("l_author", b.author).put("l_publisher", b.publisher);
	}

	private boolean reservedByOther(String realreg, String user) {
		for (Reserve v : reservations) if (v.realreg.equals(realreg) && !v.user.equals(user)) return true;
		return false;
	}

	private JSONObject lendList(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		if (u == null) return new JSONObject().put("_Model_ll_lendhistory", new JSONArray()).put("TotalCount", -1);
		String id = u.getString("id");
		boolean all = "1".equals(q.get("q"));
		List<Loan> mine = new ArrayList<>();
		for (Loan l : loans) if (l.user.equals(id) && (all || l.returned.isEmpty())) mine.add(l);
		mine.sort(Comparator.comparing((Loan l) -> l.lenddate).reversed());
		JSONArray rows = new JSONArray();
		for (Loan l : pageOf(mine, page(q.get("p")))) {
			Copy c = copies.get(l.realreg);
			boolean renewable = l.returned.isEmpty() && !l.renewed && !reservedByOther(l.realreg, id);
			rows.put(history(c, books.get(c.mastid)).put("l_lenddate", l.lenddate).put("l_returdate", l.returdate)
					.put("l_retudate", l.returned).put("l_renewal_check_yesno", renewable ? "yes" : "no"));
		}
		return new JSONObject().put("_Model_ll_lendhistory", rows).put("TotalCount", mine.size()).put("LendEndDate", u.optString("lendEnd"));
	}

	private JSONObject renew(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		if (u == null) return process("", NO_USER);
		Loan l = currentLoan(q.getOrDefault("id", ""));
		if (l == null || !l.user.equals(u.getString("id"))) return process("", "대출중인 도서가 아닙니다.");
		if (l.renewed) return process("", "이미 연기한 도서입니다.");
		if (reservedByOther(l.realreg, l.user)) return process("", "예약자가 있어 연기할 수 없습니다.");
		l.renewed = true;
		l.returdate = LocalDate.parse(l.returdate).plusDays(7).toString();
		return process("연기되었습니다.", "");
	}

	private JSONObject reservationList(Map<String, String> q, String kind) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		if (u == null) return new JSONObject().put("_Model_ll_lendhistory", new JSONArray()).put("TotalCount", -1);
		List<Reserve> mine = new ArrayList<>();
		for (Reserve v : reservations) if (v.user.equals(u.getString("id")) && v.kind.equals(kind)) mine.add(v);
		JSONArray rows = new JSONArray();
		for (Reserve v : pageOf(mine, page(q.get("p")))) {
			Copy c = copies.get(v.realreg);
			rows.put(history(c, books.get(c.mastid)).put("l_reservedate", v.date));
		}
		return new JSONObject().put("_Model_ll_lendhistory", rows).put("TotalCount", mine.size());
	}

	private JSONObject cancelReserve(String realreg, Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		if (u == null) return process("", NO_USER);
		for (Reserve v : reservations) {
			if (v.user.equals(u.getString("id")) && v.realreg.equals(realreg)) {
				reservations.remove(v);
				return process("취소되었습니다.", "");
			}
		}
		return process("", "예약 정보를 찾을 수 없습니다.");
	}

	private JSONObject folderSave(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		if (u == null) return process(NO_USER, "");
		if (!books.containsKey(q.get("id"))) return process("저장할 수 없는 도서입니다.", "");
		List<String> mine = folders.computeIfAbsent(u.getString("id"), k -> new ArrayList<>());
		if (mine.contains(q.get("id"))) return process("이미 마이폴더에 저장된 도서입니다.", "");
		mine.add(q.get("id"));
		return process("마이폴더에 저장되었습니다.", "");
	}

	private JSONObject folderList(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		List<String> mine = u == null ? new ArrayList<>() : folders.getOrDefault(u.getString("id"), new ArrayList<>());
		JSONArray rows = new JSONArray();
		for (String mastid : pageOf(mine, page(q.get("p")))) {
			Book b = books.get(mastid);
			rows.put(new JSONObject().put("l_mast_id", b.mastid).put("l_id", "F" + (mine.indexOf(mastid) + 1)).put("l_imageurl", "")
					.put("l_callno", b.callno).put("l_title", b.title).put("l_author", b.author).put("l_publisher", b.publisher).put("l_year", b.year));
		}
		return new JSONObject().put("_Model_my_folder", rows).put("myFolderTotalCount", String.valueOf(mine.size()));
	}

	// ---- book requests ----

	private JSONObject requestList(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		JSONArray rows = new JSONArray();
		for (Request r : requests) {
			if (u == null || !r.user.equals(u.getString("id"))) continue;
			rows.put(new JSONObject().put("l_id_string", r.id).put("l_pr_code", r.state.equals("신청") ? "0" : r.state.equals("처리중") ? "1" : "2")
					.put("l_pr_code_html", r.state).put("l_maintitle", r.title).put("l_author1", r.author).put("l_publ", r.publ));
		}
		return new JSONObject().put("_Model_la_acfile", rows);
	}

	private JSONObject requestDelete(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("userid"), q.get("userpass"));
		if (u == null) return new JSONObject().put("BookMessage", NO_USER);
		for (Request r : requests) {
			if (!r.id.equals(q.get("id")) || !r.user.equals(u.getString("id"))) continue;
			if (!r.state.equals("신청")) return new JSONObject().put("BookMessage", r.state + " 상태의 신청은 취소할 수 없습니다.");
			requests.remove(r);
			return new JSONObject().put("BookMessage", "신청이 취소되었습니다.");
		}
		return new JSONObject().put("BookMessage", "신청 정보를 찾을 수 없습니다.");
	}

	/** Why the ISBN can't be requested, or "" when it can. */
	private String bookCheck(String isbn) {
		for (Book b : books.values()) if (!isbn.isEmpty() && b.isbn.equals(isbn)) return "이미 소장중인 도서입니다.";
		for (Request r : requests) if (r.isbn.equals(isbn)) return "이미 신청된 도서입니다.";
		return "";
	}

	private JSONObject naverSearch(Map<String, String> q) throws Exception {
		String term = q.getOrDefault("txtSearchSearch", "").toLowerCase();
		List<JSONArray> found = new ArrayList<>();
		for (JSONArray n : naver) {
			if ("NewBook".equals(q.get("SearchPoint")) || (n.getString(0) + " " + n.getString(1) + " " + n.getString(3)).toLowerCase().contains(term)) found.add(n);
		}
		if ("NewBook".equals(q.get("SearchPoint"))) found.sort(Comparator.comparing((JSONArray n) -> n.optString(5)).reversed());
		JSONArray rows = new JSONArray();
		for (JSONArray n : pageOf(found, page(q.get("page")))) {
			rows.put(new JSONObject().put("Image", "").put("Title", n.getString(0)).put("Author", n.getString(1)).put("Publisher", n.getString(2))
					.put("ISBN", n.getString(3)).put("Price", n.getString(4)).put("Pubdate", n.getString(5)).put("acfilecode", ""));
		}
		boolean isbnQuery = found.size() == 1 && found.get(0).getString(3).equals(term);
		return new JSONObject().put("_Model_NaverSearchList", rows).put("BookCheckTitle", isbnQuery ? bookCheck(term) : "");
	}

	private JSONObject requestSave(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("strUserid"), q.get("strUserPass"));
		if (u == null) return new JSONObject().put("BookSaveMessage", NO_USER);
		String isbn = q.getOrDefault("strISBN", "");
		String why = bookCheck(isbn);
		if (!why.isEmpty()) return new JSONObject().put("BookSaveMessage", why);
		Request r = new Request();
		r.id = String.format("R%03d", requests.size() + 1); r.user = u.getString("id"); r.title = q.getOrDefault("strTitle", "");
		r.author = q.getOrDefault("strAuthor", ""); r.publ = q.getOrDefault("strPubl", ""); r.isbn = isbn; r.state = "신청";
		requests.add(r);
		return new JSONObject().put("BookSaveMessage", "희망도서 신청이 완료되었습니다.");
	}

	// ---- boards ----

	private JSONObject boardList(Map<String, String> q) throws Exception {
		List<Integer> found = new ArrayList<>();
		for (int i = 0; i < board.size(); i++) if (board.get(i).getString(0).equals(q.get("n"))) found.add(i);
		JSONArray rows = new JSONArray();
		for (int i : pageOf(found, page(q.get("p")))) {
			JSONArray post = board.get(i);
			rows.put(new JSONObject().put("l_id", String.valueOf(i + 1)).put("l_title", post.getString(1))
					.put("l_user_nickname", post.getString(2)).put("l_date_create", post.getString(3)));
		}
		return new JSONObject().put("libtechArrayBoardList", rows).put("libtechDetailsIntegerSecrchResultCount", found.size());
	}

	// ---- barcodes and tags ----

	private Copy byUid(String uid) {
		for (Copy c : copies.values()) if (!c.uid.isEmpty() && c.uid.equalsIgnoreCase(uid)) return c;
		return null;
	}

	private JSONObject rfid(String call, String key, Map<String, String> q) throws Exception {
		Copy c = call.startsWith("getnfcbook") || call.startsWith("getlendbook") || call.startsWith("setbooklend")
				? byUid(call.startsWith("getnfcbook") ? key : q.getOrDefault("uid", "")) : copies.get(key);
		JSONObject answer = new JSONObject().put("l_errormessage", c == null ? "등록되지 않은 도서입니다." : "");
		if (call.startsWith("setbookuidsave")) {
			if (c == null || user(q.get("Userid"), q.get("Password")) == null) return new JSONObject().put("success", false);
			for (Copy other : copies.values()) if (other.uid.equalsIgnoreCase(q.get("Uid"))) other.uid = "";
			c.uid = q.get("Uid");
			return new JSONObject().put("success", true);
		}
		if (call.startsWith("setbooklend")) return new JSONObject().put("l_message", lend(key, c, q.getOrDefault("UniqueId", "")));
		if (call.startsWith("getlendbook") && !users.containsKey(key)) return answer.put("l_errormessage", NO_USER);
		if (c == null) return answer;
		Book b = books.get(c.mastid);
		Loan l = currentLoan(c.realreg);
		return answer.put("l_isbn", b.isbn).put("l_realreg", c.realreg).put("l_title", b.title).put("l_author", b.author)
				.put("l_callno", b.callno).put("l_publisher", b.publisher).put("l_year", b.year)
				.put("l_lenddate", l == null ? "" : l.lenddate).put("l_returdate", l == null ? "" : l.returdate)
				.put("l_status", l == null ? "대출가능" : "대출중").put("l_imageurl", "").put("l_uid", c.uid).put("l_id", c.realreg);
	}

	/** Lends the tagged copy to the user, or takes it back when the user has it. */
	private String lend(String userId, Copy c, String firstRead) {
		if (!users.containsKey(userId)) return NO_USER;
		if (c == null) return "등록되지 않은 태그입니다.";
		if (!firstRead.isEmpty() && !firstRead.equals(c.realreg)) return "처음 읽은 도서와 다른 태그입니다.";
		Loan l = currentLoan(c.realreg);
		if (l != null && l.user.equals(userId)) {
			l.returned = LocalDate.now().toString();
			return "반납되었습니다.";
		}
		if (l != null) return "다른 이용자가 대출중인 도서입니다.";
		if (reservedByOther(c.realreg, userId)) return "다른 이용자가 예약한 도서입니다.";
		l = new Loan();
		l.user = userId; l.realreg = c.realreg; l.lenddate = LocalDate.now().toString();
		l.returdate = LocalDate.now().plusDays(14).toString(); l.returned = "";
		loans.add(l);
		return "대출되었습니다. 반납예정일: " + l.returdate;
	}

	// ---- push ----

	private String push(Map<String, String> q) {
		String user = q.getOrDefault("userid", "");
		if (!users.containsKey(user)) return "fail";
		if (q.getOrDefault("pushid", "").isEmpty()) pushRegistrations.remove(user);
		else pushRegistrations.put(user, q.get("pushid"));
		return "success";
	}
}
