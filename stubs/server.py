#!/usr/bin/env python3
"""Stand-in for the app's own backend, which can't be had here (stdlib only). Run: python3 stubs/server.py PORT"""
import json, random, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse

# Config: tabs sent at login (name -> shown; community left out, mall hidden), newest version, ad switch and limits.
TABS = {"task": True, "mall": False, "video": True, "mine": True}
FIXED = {
    "version": {"versionCode": 2, "notes": "新版本：修复已知问题", "url": "https://example.com/app.apk"},
    "adConfig": {"enabled": True, "limits": {"YOUR_INTER_AD_SLOT_ID": 3}},
    # The server-rental expiry check stays in force: the stand-in has no renewals, so it is always expired.
    "status": {"status": 2, "queueNum": 0},
}
codes, users, reports = {}, {}, {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        self.do_GET(self.rfile.read(int(self.headers["Content-Length"])).decode())

    def do_GET(self, form=""):
        url = urlparse(self.path)
        name, args = url.path[1:], dict(parse_qsl(url.query + "&" + form))
        phone = args.get("phone", "")
        if name.startswith("page/"):  # the tab pages
            return self.send(f"<h1>{name[5:]}</h1>", "text/html")
        if name in FIXED:
            return self.reply(**FIXED[name])
        if name == "sms":  # the stand-in's SMS inbox
            return self.reply(code=codes.get(phone))
        if name == "sendCode":
            if len(phone) != 11 or not phone.isdigit():
                return self.reply(ok=False, error="手机号格式错误")
            codes[phone] = f"{random.randrange(10**6):06d}"
            print(f"SMS to {phone}: {codes[phone]}", flush=True)
            return self.reply(ok=True)
        if name in ("register", "login"):
            if (name == "register") == (phone in users):
                return self.reply(ok=False, error="该手机号已注册" if phone in users else "该手机号未注册")
            if not args.get("code") or codes.get(phone) != args["code"]:
                return self.reply(ok=False, error="验证码错误")
            del codes[phone]
            if name == "register":
                users[phone] = str(len(users) + 1)
                return self.reply(ok=True)
            tabs = {k: {"url": f"http://{self.headers['Host']}/page/{k}", "show": v} for k, v in TABS.items()}
            return self.reply(ok=True, token=secrets.token_hex(8), userId=users[phone], platformId="1", tabInfo=tabs)
        if name == "adReport":
            key = (self.headers["userId"], args.get("slot"), args.get("type"))
            reports[key] = reports.get(key, 0) + 1
            print("ad report (user, slot, type):", key, "count", reports[key], flush=True)
            return self.reply(ok=True)
        self.send_error(404)

    def reply(self, **fields):
        self.send(json.dumps(fields), "application/json")

    def send(self, text, kind):
        data = text.encode()
        self.send_response(200)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
