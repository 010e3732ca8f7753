#!/usr/bin/env python3
"""Stand-in for the listing site www.love84.com and the picture host h.hiphotos.bdimg.com, which can't
be reached here; stubs/hosts points both names at 127.0.0.1, where this serves on port 80 (as root).
Pages are rendered from stubs/entries.txt (dir|year-month-day|title|album|picture|text; a picture given
as a full URL, here on a host that stubs/hosts doesn't name, is linked as it is):
  /fushi/<dir>/                    the category's first twelve entries
  /fushi/<dir>/list_<n>_<k>.html   the (k+1)-th twelve after them (n: the category's list number)
  /fushi/<dir>/<i>.html            entry i's own page: its picture and its text as paragraphs
  any .jpg or .png path            a small solid-colour PNG
Anything else, a listing page past the last entry among them, answers 404."""
import os, re, struct, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SITE = 'http://www.love84.com'
LISTS = {'dapei': '19', 'OL': '2', 'daren': '73', 'rihan': '20', 'oumei': '76'}
ENTRIES = {}
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'entries.txt'), encoding='utf-8') as f:
    for line in f:
        d, date, title, album, pic, text = line.rstrip('\n').split('|')
        ENTRIES.setdefault(d, []).append((date.split('-'), title, album, pic, text))


def png(path):
    rgb = zlib.crc32(path.encode()).to_bytes(4, 'big')[:3]
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 60, 80, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + rgb * 60) * 80)) + chunk(b'IEND', b''))


def img(pic):
    return f'<img src="{pic if "//" in pic else SITE + "/uploads/" + pic}">' if pic else ''


def listing(d, first):
    rows = ''.join(
        f'<div class="DlistWfc"><div class="fenghk"><span class="Ai_Date_year">{y}</span>'
        f'<span class="Ai_Date_mon">{m}</span><span class="Ai_Date_day">{day}</span></div>'
        f'<h2><a href="{SITE}/fushi/{d}/{i}.html">{title}</a></h2>'
        f'<p class="fengP1"><a href="{SITE}/fushi/{d}/">{album}</a></p>'
        f'<div class="fpic">{img(pic)}</div><p class="fengP2">{text}</p></div>'
        for i, ((y, m, day), title, album, pic, text) in enumerate(ENTRIES.get(d, [])[first:first + 12], first))
    return rows and f'<html><body><div class="DlistWf">{rows}</div></body></html>'


def entry(d, i):
    if i >= len(ENTRIES.get(d, [])):
        return None
    _, title, _, pic, text = ENTRIES[d][i]
    return f'<html><body><h1>{title}</h1>{pic and "<p>" + img(pic) + "</p>"}<p>{text}</p></body></html>'


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split('?')[0]
        m = re.fullmatch(r'/fushi/(\w+)/(?:list_(\d+)_(\d+)\.html|(\d+)\.html)?', path)
        body, kind = None, 'text/html; charset=utf-8'
        if path.endswith(('.jpg', '.png')):
            body, kind = png(path), 'image/png'
        elif m and m[4]:
            body = entry(m[1], int(m[4]))
        elif m and not m[2]:
            body = listing(m[1], 0)
        elif m and LISTS.get(m[1]) == m[2]:
            body = listing(m[1], 12 + 12 * int(m[3]))
        if not body:
            self.send_error(404)
            return
        body = body.encode() if isinstance(body, str) else body
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', 80), Handler).serve_forever()
