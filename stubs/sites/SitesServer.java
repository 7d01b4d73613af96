// Small working replacement for the three manga sites that the app reads (MangaPanda, Batoto,
// MangaFox) and their image hosts, which can't be reached here. It listens on loopback only and is
// reached as the JVM's HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=its port), so the app's
// own URLs stay as written: the request line carries the absolute URL and its host picks the site.
// Every page is computed from the small catalogue below, shaped the way the app's interfaces parse
// it; pages and covers are generated JPEGs. Run on its own: java -cp target/classes sites.SitesServer [port]
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class SitesServer {
	static final int PANDA = 4, BATOTO = 2, FOX = 1;
	static final int PAGE_SIZE = 30;

	/** One series of the catalogue; sites holds the bits of the sites that carry it. */
	static class Series {
		final String name, description, volume;
		final String[] genres, chapters, titles;
		final boolean ongoing, licensed;
		final int sites, id;

		Series(int id, String name, int sites, boolean ongoing, boolean licensed, String volume, String description,
				String[] genres, String[] chapters, String[] titles) {
			this.id = id;
			this.name = name;
			this.sites = sites;
			this.ongoing = ongoing;
			this.licensed = licensed;
			this.volume = volume;
			this.description = description;
			this.genres = genres;
			this.chapters = chapters;
			this.titles = titles;
		}

		/**
		 * Every chapter has 3 pages in this stub when its number is even and 4 when it is odd,
		 * unlike the real sites, whose chapters each have their own page count.
		 */
		int pages(int chapter) {
			return 3 + chapter % 2;
		}
	}

	static final List<Series> CATALOGUE = Arrays.asList(
			new Series(101, "Naruto", PANDA | BATOTO | FOX, false, false, "v01",
					"A young ninja who seeks recognition from his peers and dreams of becoming the village leader.",
					new String[] {"Action", "Adventure", "Martial Arts", "Shounen"},
					new String[] {"1", "2", "3"}, new String[] {"Uzumaki Naruto", "Ronin", "Sasuke"}),
			new Series(102, "One Piece", PANDA | BATOTO | FOX, true, false, null,
					"A boy made of rubber sets out to sea to find the greatest treasure and become king of the pirates.",
					new String[] {"Action", "Adventure", "Comedy", "Fantasy", "Shounen"},
					new String[] {"1", "2", "3", "4"}, new String[] {"Romance Dawn", "The Straw Hat", "Pirate Hunter", "The Captain"}),
			new Series(103, "Fairy Tail", PANDA | BATOTO, true, false, null,
					"A celestial wizard joins a rowdy guild of mages and takes on jobs across the kingdom.",
					new String[] {"Action", "Comedy", "Fantasy", "Magic"},
					new String[] {"1", "2"}, new String[] {"The Fairy's Tail", "The Dragon"}),
			new Series(104, "Kimi ni Todoke", PANDA | FOX, false, false, "v01",
					"A shy girl mistaken for a ghost by her classmates slowly makes her first friends.",
					new String[] {"Romance", "School Life", "Shoujo", "Slice of Life"},
					new String[] {"1", "2"}, new String[] {"Prologue", "Seat Change"}),
			new Series(105, "Ah! My Goddess", FOX, true, false, null,
					"A college student dials the wrong number and reaches a goddess who grants him one wish.",
					new String[] {"Comedy", "Romance", "Seinen", "Supernatural"},
					new String[] {"1", "2", "2.5", "3"}, new String[] {"Wrong Number", "Goddess", "Extra", "The Contract"}),
			new Series(106, "Silent Harbor", BATOTO | FOX, true, true, null,
					"A harbour town keeps a secret that surfaces with every tide.",
					new String[] {"Drama", "Mystery", "Seinen"},
					new String[] {"1", "2"}, new String[] {"Low Tide", "The Lighthouse"}));

	/** MangaPanda's genre search takes one 0/1 flag per genre, in this order. */
	static final String[] PANDA_GENRES = {"Action", "Adventure", "Comedy", "Demons", "Drama", "Ecchi", "Fantasy",
			"Gender Bender", "Harem", "Historical", "Horror", "Josei", "Magic", "Martial Arts", "Mature", "Mecha",
			"Military", "Mystery", "One Shot", "Psychological", "Romance", "School Life", "Sci-Fi", "Seinen", "Shoujo",
			"Shoujoai", "Shouenai", "Shounen Ai", "Slice of Life", "Smut", "Sports", "Super Power", "Supernatural",
			"Tragedy", "Webtoons", "Yaoi"};

	/** Batoto's genre ids. */
	static final Map<Integer, String> BATOTO_GENRES = new HashMap<Integer, String>();
	static {
		String[] names = {"Action", "Adventure", "Comedy", "Mystery", "Psychological", "Romance", "School Life",
				"Sci-Fi", "Doujinshi", "Drama", "Ecchi", "Fantasy", "Gender Bender", "Shoujoai", "Harem", "Shounen Ai",
				"Historical", "Slice of Life", "Horror", "Smut", "Sports", "Supernatural", "Martial Arts", "Tragedy",
				"Yaoi", "Mecha", "Yuri", "Seinen", "Shounen", "Josei", "Shoujo"};
		int[] ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 15, 16, 17, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31,
				32, 33, 34, 35};
		for (int i = 0; i < ids.length; i++)
			BATOTO_GENRES.put(ids[i], names[i]);
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("Manga sites stand-in on 127.0.0.1:" + port
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
	}

	/**
	 * Starts the server on loopback (port 0 picks a free one) and returns its port.
	 */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", SitesServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sites");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Starts the server and points the JVM's HTTP proxy setting at it.
	 */
	public static int startAsProxy() throws IOException {
		int port = start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		return port;
	}

	static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
		String path = uri.getPath();
		Map<String, String> query = query(uri.getRawQuery());
		Object body;
		try {
			body = route(host, path, query);
		} catch (RuntimeException e) {
			body = null;
		}
		if (body instanceof Redirect) {
			exchange.getResponseHeaders().set("Location", ((Redirect) body).location);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body instanceof byte[] ? (byte[]) body
				: (body == null ? "<html><body>Not Found</body></html>" : (String) body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/jpeg" : "text/html; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static class Redirect {
		final String location;

		Redirect(String location) {
			this.location = location;
		}
	}

	/**
	 * A page as text, an image as bytes, a Redirect, or null for 404.
	 */
	static Object route(String host, String path, Map<String, String> q) {
		String[] p = path.substring(1).split("/");
		if (host.equals("www.mangapanda.com")) {
			if (path.startsWith("/search"))
				return pandaSearch(q);
			Series s = find(PANDA, x -> pandaSlug(x.name).equals(p[0]));
			if (p.length == 1)
				return pandaInfo(s);
			return pandaPage(s, Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		}
		if (host.endsWith("mangapanda.com") && p[0].equals("cover"))
			return jpeg(path, path.endsWith("-l0.jpg") ? 200 : 100, path.endsWith("-l0.jpg") ? 300 : 150);
		if (host.equals("www.batoto.net")) {
			if (path.equals("/search_ajax"))
				return batotoSearch(q);
			if (p[0].equals("comic")) {
				String id = p[p.length - 1].substring(p[p.length - 1].lastIndexOf("-r") + 2);
				return batotoInfo(find(BATOTO, x -> Integer.toString(x.id).equals(id)));
			}
			if (p[0].equals("read"))
				return batotoPage(Integer.parseInt(p[2]), Integer.parseInt(p[4]));
		}
		if (host.equals("www.mangafox.me") || host.equals("www.mangafox.com")) {
			if (path.equals("/search.php"))
				return foxSearch(q);
			Series s = find(FOX, x -> foxSlug(x.name).equals(p[1]));
			if (p.length == 2)
				return foxInfo(s);
			return foxPage(s, p);
		}
		if (host.endsWith("mfcdn.net") || host.endsWith("batoto.net") || host.endsWith("mangapanda.com")) {
			String last = p[p.length - 1];
			if (last.equals("cover.jpg"))
				return jpeg(path, 200, 300);
			int page = Integer.parseInt(last.replace(".jpg", ""));
			return jpeg(path, 400 + page * 10, 600 + page * 10);
		}
		return null;
	}

	static Series find(int site, Predicate<Series> match) {
		for (Series s : CATALOGUE)
			if ((s.sites & site) != 0 && match.test(s))
				return s;
		throw new IllegalArgumentException("no such series");
	}

	/**
	 * The series of one site matching a name part or a genre, one page of PAGE_SIZE at a time.
	 */
	static List<Series> search(int site, String term, String genre, int page) {
		List<Series> all = new ArrayList<Series>();
		for (Series s : CATALOGUE)
			if ((s.sites & site) != 0 && (genre != null ? Arrays.asList(s.genres).contains(genre)
					: term != null && s.name.toLowerCase().contains(term.toLowerCase().trim())))
				all.add(s);
		return all.subList(Math.min(all.size(), page * PAGE_SIZE), Math.min(all.size(), (page + 1) * PAGE_SIZE));
	}

	static String pandaSlug(String name) {
		return name.toLowerCase().replaceAll("[^a-z0-9 ]", "").trim().replace(' ', '-');
	}

	static String foxSlug(String name) {
		return name.toLowerCase().replaceAll("[^a-z0-9 ]", "").trim().replaceAll(" +", "_");
	}

	static String html(String body) {
		return "<html><head><title>manga</title></head><body>" + body + "</body></html>";
	}

	static String pandaSearch(Map<String, String> q) {
		String genre = null;
		String flags = q.get("genre");
		if (flags != null)
			genre = flags.indexOf('1') < 0 || flags.indexOf('1') >= PANDA_GENRES.length ? "" : PANDA_GENRES[flags.indexOf('1')];
		StringBuilder b = new StringBuilder("<div id=\"mangaresults\">");
		for (Series s : search(PANDA, q.get("w"), genre, Integer.parseInt(q.getOrDefault("p", "0")) / PAGE_SIZE)) {
			String slug = pandaSlug(s.name);
			b.append("<div class=\"mangaresultitem\"><div class=\"imgsearchresults\" style=\"background-image:url('http://s1.mangapanda.com/cover/")
			.append(slug).append('/').append(slug).append("-r0.jpg')\"></div>")
			.append("<div class=\"result_info\"><div class=\"manga_name\"><h3><a href=\"/").append(slug).append("\">")
			.append(s.name).append("</a></h3></div><div class=\"manga_genre\">").append(String.join(", ", s.genres))
			.append("</div></div></div>");
		}
		return html(b.append("</div>").toString());
	}

	static String pandaInfo(Series s) {
		String slug = pandaSlug(s.name);
		// The alternate name is left empty and the year of release is one fixed value for every
		// series in this stub, whereas the real site shows each series' own; the date beside each
		// chapter below is likewise one fixed value.
		StringBuilder b = new StringBuilder("<div id=\"mangaproperties\"><h1>").append(s.name).append(" Manga</h1><table>")
				.append("<tr><td>Name:</td><td>").append(s.name).append("</td></tr>")
				.append("<tr><td>Alternate Name:</td><td></td></tr>")
				.append("<tr><td>Year of Release:</td><td>2000</td></tr>")
				.append("<tr><td>Status:</td><td>").append(s.ongoing ? "Ongoing" : "Completed").append("</td></tr>")
				.append("<tr><td>Genre:</td><td>").append(String.join(", ", s.genres)).append("</td></tr></table></div>")
				.append("<div id=\"readmangasum\"><h2>Read ").append(s.name).append(" Manga Online</h2><p>")
				.append(s.description).append("</p></div><table id=\"listing\"><tr><th>Chapter Name</th><th>Date Added</th></tr>");
		for (int i = 0; i < s.chapters.length; i++)
			b.append("<tr><td><div class=\"chico_manga\"></div><a href=\"/").append(slug).append('/').append(s.chapters[i])
			.append("\">").append(s.name).append(' ').append(s.chapters[i]).append("</a> : ").append(s.titles[i])
			.append("</td><td>01/01/2014</td></tr>");
		return html(b.append("</table>").toString());
	}

	static String pandaPage(Series s, int chapter, int page) {
		int pages = s.pages(chapter);
		if (chapter < 1 || chapter > s.chapters.length || page < 1 || page > pages)
			return null;
		String slug = pandaSlug(s.name);
		StringBuilder b = new StringBuilder("<select id=\"pageMenu\">");
		for (int i = 1; i <= pages; i++)
			b.append("<option value=\"/").append(slug).append('/').append(chapter).append('/').append(i).append("\">")
			.append(i).append("</option>");
		return html(b.append("</select><img id=\"img\" src=\"http://i1.mangapanda.com/").append(slug).append('/')
				.append(chapter).append('/').append(page).append(".jpg\">").toString());
	}

	static String batotoSearch(Map<String, String> q) {
		String genre = null;
		if (q.containsKey("genres"))
			genre = BATOTO_GENRES.getOrDefault(Integer.parseInt(q.get("genres").replace(";i", "")), "");
		StringBuilder b = new StringBuilder("<table class=\"ipb_table\">");
		for (Series s : search(BATOTO, q.get("name"), genre, Integer.parseInt(q.getOrDefault("p", "1")) - 1))
			b.append("<tr><td><strong><a href=\"http://www.batoto.net/comic/_/comics/").append(pandaSlug(s.name))
			.append("-r").append(s.id).append("\">").append(s.name).append("</a></strong></td></tr>");
		return html(b.append("</table>").toString());
	}

	static String batotoInfo(Series s) {
		String[] rows = {"Author:", "Artist:", "Genres:", "Summary:", "Type:", "Status:", "Description:"};
		// Author and artist are always Unknown in this stub, and the Summary row repeats the
		// description, whereas the real site lists each series' own credits.
		String[] values = {"Unknown", "Unknown", String.join(", ", s.genres), s.description, "Manga",
				s.ongoing ? "Ongoing" : "Complete", s.description};
		StringBuilder b = new StringBuilder("<h1 class=\"ipsType_pageTitle\">").append(s.name)
				.append("</h1><div class=\"ipsBox\"><img src=\"http://img.batoto.net/forums/uploads/").append(s.id)
				.append("/cover.jpg\" style=\"max-width:280px; max-height:500px;\"><table class=\"ipb_table\">");
		for (int i = 0; i < rows.length; i++)
			b.append("<tr><td>").append(rows[i]).append("</td><td>").append(values[i]).append("</td></tr>");
		b.append("</table></div><table class=\"chapters_list\">");
		// Every chapter is labelled Vol.01 and credited to one placeholder group in this stub,
		// unlike the real site, where volume and group differ from chapter to chapter.
		for (int i = s.chapters.length - 1; i >= 0; i--)
			b.append("<tr class=\"row lang_English chapter_row\"><td><a href=\"http://www.batoto.net/read/_/")
			.append(s.id * 100 + i + 1).append('/').append(pandaSlug(s.name)).append("_ch").append(s.chapters[i])
			.append("_by_group\">Vol.01 Ch.").append(s.chapters[i]).append(": ").append(s.titles[i]).append("</a></td></tr>");
		return html(b.append("</table>").toString());
	}

	static String batotoPage(int chapterId, int page) {
		Series s = find(BATOTO, x -> x.id == chapterId / 100);
		int pages = s.pages(chapterId % 100);
		if (chapterId % 100 < 1 || chapterId % 100 > s.chapters.length || page < 1 || page > pages)
			return null;
		StringBuilder b = new StringBuilder("<select id=\"page_select\">");
		for (int i = 1; i <= pages; i++)
			b.append("<option>page ").append(i).append("</option>");
		return html(b.append("</select><img id=\"comic_page\" src=\"http://img.batoto.net/comics/").append(chapterId)
				.append('/').append(page).append(".jpg\">").toString());
	}

	static String foxSearch(Map<String, String> q) {
		String genre = null;
		for (Map.Entry<String, String> e : q.entrySet())
			if (e.getKey().startsWith("genres[") && e.getValue().equals("1"))
				genre = e.getKey().substring(7, e.getKey().length() - 1);
		StringBuilder b = new StringBuilder("<div id=\"mangalist\"><ul class=\"list\">");
		for (Series s : search(FOX, q.get("name"), genre, Integer.parseInt(q.getOrDefault("page", "1")) - 1))
			b.append("<li><a class=\"series_preview\" rel=\"").append(s.id).append("\" href=\"http://www.mangafox.me/manga/")
			.append(foxSlug(s.name)).append("/\">").append(s.name).append("</a></li>");
		return html(b.append("</ul></div>").toString());
	}

	/** The chapter part of a MangaFox URL: c, the zero-padded whole number, then any fraction. */
	static String foxChapter(String number) {
		String[] parts = number.split("\\.");
		return "c" + String.format("%03d", Integer.parseInt(parts[0])) + (parts.length > 1 ? "." + parts[1] : "");
	}

	static String foxInfo(Series s) {
		StringBuilder b = new StringBuilder("<div id=\"title\"><h1>").append(s.name).append("</h1><h2><a href=\"#\">")
				.append(s.name).append(" Manga</a></h2></div>");
		if (s.licensed)
			return html(b.append("<div class=\"warning\">Sorry, its licensed, and not available.</div>").toString());
		b.append("<div id=\"series_info\"><div class=\"data\"><span>Status:</span><span>")
		.append(s.ongoing ? "Ongoing" : "Completed").append("</span></div></div><p class=\"summary\">")
		.append(s.description).append("</p><ul class=\"chlist\">");
		for (int i = s.chapters.length - 1; i >= 0; i--)
			b.append("<li><div><h3><a class=\"tips\" href=\"http://www.mangafox.me/manga/").append(foxSlug(s.name))
			.append('/').append(foxChapter(s.chapters[i])).append("/1.html\">").append(s.name).append(' ')
			.append(s.chapters[i]).append("</a><span class=\"title nowrap\">").append(s.titles[i])
			.append("</span></h3></div></li>");
		return html(b.append("</ul>").toString());
	}

	/**
	 * /manga/name/c001/ sends a series with volumes on to /manga/name/v01/c001/; a page is
	 * /manga/name[/v01]/c001/N.html, and the chapter's first URL shows page 1.
	 */
	static Object foxPage(Series s, String[] p) {
		boolean volume = p[2].startsWith("v");
		if (s.volume != null && !volume)
			return new Redirect("http://www.mangafox.me/manga/" + p[1] + "/" + s.volume + "/" + p[2] + "/");
		String code = p[volume ? 3 : 2];
		int chapter = Arrays.asList(s.chapters).indexOf(code.substring(1).replaceFirst("^0+(?=\\d)", "")) + 1;
		int page = p.length > (volume ? 4 : 3) ? Integer.parseInt(p[volume ? 4 : 3].replace(".html", "")) : 1;
		int pages = s.pages(chapter);
		if (s.licensed || chapter < 1 || page < 1 || page > pages)
			return null;
		StringBuilder b = new StringBuilder("<select class=\"m\">");
		for (int i = 1; i <= pages; i++)
			b.append("<option value=\"").append(i).append("\">").append(i).append("</option>");
		return html(b.append("<option value=\"0\">Comments</option></select><div id=\"viewer\"><img src=\"http://z.mfcdn.net/store/manga/")
				.append(s.id).append('/').append(code).append('/').append(page).append(".jpg\"></div>").toString());
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
		return q;
	}

	/**
	 * A JPEG of the given size whose colour follows the path, with a dark band that marks it as a
	 * page or cover.
	 */
	static byte[] jpeg(String path, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.4f, 0.95f));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.DARK_GRAY);
		g.fillRect(width / 8, height / 8, width * 3 / 4, height / 10);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
