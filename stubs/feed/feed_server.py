#!/usr/bin/env python3
"""Stand-in for a video site's channel feed, for the app's feed screen (YouTube24601).

Serves the Atom feed file it is given at /feeds/videos.xml (any query, e.g. ?channel_id=UCmivorio),
re-reading the file on every request, so an entry edited out of the file is gone at the app's next
refresh. Other paths are served from the files beside the feed (e.g. thumbs/1.png).

    python3 stubs/feed/feed_server.py [feed.xml] [port]    (defaults: videos.xml here, 8002)
"""
import os
import sys
from http.server import HTTPServer, BaseHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))
FEED = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(HERE, "videos.xml")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8002
TYPES = {".xml": "application/atom+xml; charset=utf-8", ".png": "image/png"}


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		path = self.path.split("?", 1)[0]
		if path == "/feeds/videos.xml":
			name = FEED
		else:
			root = os.path.dirname(FEED)
			name = os.path.normpath(os.path.join(root, path.lstrip("/")))
			if not name.startswith(root + os.sep) or not os.path.isfile(name):
				self.send_error(404)
				return
		with open(name, "rb") as f:
			body = f.read()
		self.send_response(200)
		self.send_header("Content-Type", TYPES.get(os.path.splitext(name)[1], "application/octet-stream"))
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)


if __name__ == "__main__":
	print("Serving %s at http://localhost:%d/feeds/videos.xml" % (FEED, PORT))
	HTTPServer(("localhost", PORT), Handler).serve_forever()
