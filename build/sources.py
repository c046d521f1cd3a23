#!/usr/bin/env python3
"""The sources in the build: every file under src/main/java but those that build/out-of-build.txt names
(a file, or a folder with all below it). They stay where they are; the build compiles symbolic links to them
that this script lays out in target/src.

usage: sources.py <basedir> <out dir>        lay out the links (run by the build in generate-sources)
       sources.py <basedir> --bring-in PATH  take PATH (a file or folder) off the list; a listed folder
                                             that holds PATH is replaced by its other entries, and
                                             what is listed below PATH stays out
"""
import os, sys

base = sys.argv[1]
java = os.path.join(base, 'src/main/java')
listing = os.path.join(base, 'build/out-of-build.txt')


def read_list():
    with open(listing) as f:
        return [l.rstrip('\n') for l in f]


def entries(lines):
    return {l.strip().rstrip('/') for l in lines if l.strip() and not l.lstrip().startswith('#')}


def is_out(path, out):
    parts = path.split('/')
    return any('/'.join(parts[:i]) in out for i in range(1, len(parts) + 1))


def bring_in(path):
    path = path.strip().rstrip('/')
    lines = read_list()
    out = entries(lines)
    kept = []
    for l in lines:
        e = l.strip().rstrip('/')
        if e == path:
            continue  # PATH itself; what is listed below it stays out
        if path.startswith(e + '/'):
            # a folder that holds PATH: list its other children instead, down to PATH's level
            d, rest = e, path[len(e) + 1:].split('/')
            for name in rest:
                for child in sorted(os.listdir(os.path.join(java, d))):
                    if child != name:
                        kept.append(d + '/' + child + ('/' if os.path.isdir(os.path.join(java, d, child)) else ''))
                d += '/' + name
            continue
        kept.append(l)
    with open(listing, 'w') as f:
        f.write('\n'.join(kept) + '\n')


def lay_out(dest):
    out = entries(read_list())
    if os.path.isdir(dest):
        for root, dirs, files in os.walk(dest, topdown=False):
            for n in files:
                os.unlink(os.path.join(root, n))
            for n in dirs:
                os.rmdir(os.path.join(root, n))
    count = 0
    for root, dirs, files in os.walk(java):
        rel = os.path.relpath(root, java)
        rel = '' if rel == '.' else rel + '/'
        dirs[:] = [d for d in dirs if not is_out(rel + d, out)]
        for n in files:
            if (n.endswith('.kt') or n.endswith('.java')) and not is_out(rel + n, out):
                os.makedirs(os.path.join(dest, rel), exist_ok=True)
                os.symlink(os.path.join(root, n), os.path.join(dest, rel, n))
                count += 1
    print(f'sources: {count} files in the build, {len(out)} entries out of it')


if sys.argv[2] == '--bring-in':
    for p in sys.argv[3:]:
        bring_in(p)
else:
    lay_out(sys.argv[2])
