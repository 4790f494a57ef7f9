#!/usr/bin/env python3
"""Stand-in for the public people directory and room catalog hub (no such server can be had).

A small working HTTP server, Python standard library only, that keeps registered profiles and
published rooms in memory and answers searches from them, on the paths and fields that
data/PublicDirectoryClient.kt and data/RoomCatalogClient.kt use:

  GET  /v1/search?q=...        {"results": [{"username", "displayName", "publicKeyHex", "": bio}]}
  POST /v1/register            {"username", "displayName", "publicKeyHex", "": bio}
  GET  /v1/rooms/search?q=...  {"results": [{"groupId", "title", "description", "tags", "isChannel", "inviteUri"}]}
  POST /v1/rooms/publish       {"groupId", "title", "description", "tags", "isChannel", "inviteUri"}
  POST /v1/rooms/unpublish     {"groupId"}

The client sends the bio under the empty key, so it is kept under that key. --no-rooms answers
404 on the room paths, like a hub without the room catalog. Prints "port N" once listening.
usage: catalog_hub.py [--port N] [--no-rooms]
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PEOPLE = {}  # publicKeyHex -> profile
ROOMS = {}  # groupId -> room
NO_ROOMS = "--no-rooms" in sys.argv


def matches(query, *fields):
    q = query.strip().lower()
    return bool(q) and any(q in (f or "").lower() for f in fields)


class Hub(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        parts = urlsplit(self.path)
        return re.sub("/+", "/", parts.path).rstrip("/"), parse_qs(parts.query).get("q", [""])[0]

    def do_GET(self):
        path, q = self.route()
        if path == "/v1/search":
            hits = [p for p in PEOPLE.values() if matches(q, p["username"], p["displayName"])]
            return self.reply(200, {"results": hits})
        if path == "/v1/rooms/search" and not NO_ROOMS:
            hits = [r for r in ROOMS.values() if matches(q, r["title"], r["description"], r["tags"])]
            return self.reply(200, {"results": hits})
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        path, _ = self.route()
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "bad json"})
        if path == "/v1/register":
            user, key = str(body.get("username", "")), str(body.get("publicKeyHex", "")).lower()
            if not re.fullmatch(r"[a-z0-9_]{3,32}", user) or not re.fullmatch(r"[0-9a-f]{64}", key):
                return self.reply(400, {"error": "invalid username or key"})
            PEOPLE[key] = {"username": user, "displayName": str(body.get("displayName", "")),
                           "publicKeyHex": key, "": str(body.get("", ""))}
            return self.reply(200, {"ok": True})
        if path.startswith("/v1/rooms/") and not NO_ROOMS:
            gid = str(body.get("groupId", "")).lower()
            if not gid.startswith("group:"):
                return self.reply(400, {"error": "invalid groupId"})
            if path == "/v1/rooms/publish":
                if not str(body.get("inviteUri", "")).startswith("meshgroup://"):
                    return self.reply(400, {"error": "invalid inviteUri"})
                ROOMS[gid] = {"groupId": gid, "title": str(body.get("title", "")),
                              "description": str(body.get("description", "")), "tags": str(body.get("tags", "")),
                              "isChannel": bool(body.get("isChannel", False)), "inviteUri": body["inviteUri"]}
                return self.reply(200, {"ok": True})
            if path == "/v1/rooms/unpublish":
                ROOMS.pop(gid, None)
                return self.reply(200, {"ok": True})
        self.reply(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Hub)
    print("port", server.server_address[1], flush=True)
    server.serve_forever()
