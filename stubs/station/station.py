#!/usr/bin/env python3
"""Stand-in for a SHOUTcast station, for Radio86949's live streams and their track info.

Streams the audio file it is given, over and over at its bitrate, at /stream, and answers
/7.html with "current,status,peak,max,unique,bitrate,title" worked out from its own state:
open stream connections, the most at once, distinct clients among them, its configured maximum
and bitrate, and the file's ID3v2 title (TIT2), else its file name.

    python3 stubs/station/station.py FILE [--port 8000] [--max 32] [--bitrate 32]
"""
import argparse
import itertools
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def id3_title(data):
    """The TIT2 frame of an ID3v2.3 or 2.4 tag at the start of data, or None."""
    if data[:3] != b"ID3":
        return None
    version = data[3]
    end = 10 + ((data[6] << 21) | (data[7] << 14) | (data[8] << 7) | data[9])
    pos = 10
    while pos + 10 <= end and data[pos] != 0:
        raw = data[pos + 4:pos + 8]
        size = (int.from_bytes(raw, "big") if version < 4
                else (raw[0] << 21) | (raw[1] << 14) | (raw[2] << 7) | raw[3])
        body = data[pos + 10:pos + 10 + size]
        if data[pos:pos + 4] == b"TIT2" and body:
            codec = ("latin-1", "utf-16", "utf-16-be", "utf-8")[body[0]] if body[0] < 4 else "latin-1"
            return body[1:].decode(codec, "replace").strip("\x00") or None
        pos += 10 + size
    return None


class Station:
    def __init__(self, path, maximum, bitrate):
        with open(path, "rb") as f:
            self.audio = f.read()
        self.title = id3_title(self.audio) or os.path.basename(path)
        self.maximum = maximum
        self.bitrate = bitrate
        self.lock = threading.Lock()
        self.listeners = []  # client address of each open stream connection
        self.peak = 0

    def status_line(self):
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (len(self.listeners), self.peak, self.maximum,
                                            len(set(self.listeners)), self.bitrate, self.title)


class Handler(BaseHTTPRequestHandler):
    station = None

    def do_GET(self):
        station = self.station
        if self.path == "/7.html":
            body = ("<html><body>%s</body></html>" % station.status_line()).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif self.path == "/stream":
            client = self.client_address[0]
            with station.lock:
                full = len(station.listeners) >= station.maximum
                if not full:
                    station.listeners.append(client)
                    station.peak = max(station.peak, len(station.listeners))
            if full:
                self.send_error(503, "Server full")
                return
            try:
                self.send_response(200)
                self.send_header("Content-Type", "audio/mpeg")
                self.send_header("icy-name", station.title)
                self.send_header("icy-br", str(station.bitrate))
                self.end_headers()
                chunk = max(1, station.bitrate * 1000 // 8 // 4)  # a quarter second of audio
                for pos in itertools.cycle(range(0, len(station.audio), chunk)):
                    self.wfile.write(station.audio[pos:pos + chunk])
                    self.wfile.flush()
                    time.sleep(0.25)
            except (BrokenPipeError, ConnectionResetError):
                pass
            finally:
                with station.lock:
                    station.listeners.remove(client)
        else:
            self.send_error(404)


def main():
    parser = argparse.ArgumentParser(description="A stand-in SHOUTcast station on localhost.")
    parser.add_argument("file", help="the audio file to stream")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--max", type=int, default=32, help="most listeners at once")
    parser.add_argument("--bitrate", type=int, default=32, help="kbps, the file's own")
    args = parser.parse_args()
    Handler.station = Station(args.file, args.max, args.bitrate)
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.daemon_threads = True
    print("Station \"%s\" on http://localhost:%d/stream" % (Handler.station.title, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
