#!/usr/bin/python3
"""Stand-in for a BioCASe and a DiGIR data provider, the outside servers that the feedback
application queries. It answers the form POSTs of UnitPoster (a BioCASe search in "query", a
DiGIR search in "request") and of MetadataQuery (an empty "query": the DiGIR provider's
metadata) from the units, resources and records of its data file, provider-data.xml.

usage: provider.py PORT DATAFILE
"""
import copy
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

BIOCASE = 'http://www.biocase.org/schemas/protocol/1.3'
DIGIR = 'http://digir.net/schema/protocol/2003/1.0'
DARWIN = 'http://digir.net/schema/conceptual/darwin/2003/1.0'
ABCD = 'http://www.tdwg.org/schemas/abcd/2.06'
ET.register_namespace('darwin', DARWIN)
DATA = ET.parse(sys.argv[2]).getroot()


def tidy(elem, ns=None):
	"""copy of elem without indentation, its elements put in namespace ns when given"""
	elem = copy.deepcopy(elem)
	for e in elem.iter():
		if ns and not e.tag.startswith('{'):
			e.tag = '{%s}%s' % (ns, e.tag)
		if e.text and not e.text.strip():
			e.text = None
		e.tail = None
	return elem


def response(ns, content):
	"""the protocol's elements are unqualified under the root's default namespace"""
	root = ET.Element('response', xmlns=ns)
	ET.SubElement(ET.SubElement(root, 'header'), 'version').text = '1.0'
	root.append(content)
	return ET.tostring(root, encoding='UTF-8', xml_declaration=True)


def biocase(query):
	"""the DataSet of each unit that every "equals" of the search filter selects"""
	request = ET.fromstring(query)
	abcd = request.findtext('.//{%s}responseFormat' % BIOCASE, ABCD).strip()
	ET.register_namespace('abcd', abcd)
	tests = [(e.get('path').split('/Unit/')[-1], (e.text or '').strip())
		for e in request.iter('{%s}equals' % BIOCASE)]
	content = ET.Element('content')
	datasets = ET.Element('DataSets')
	for dataset in DATA.find('biocase'):
		for unit in dataset.find('Units'):
			if all((unit.findtext(path) or '').strip() == value for path, value in tests):
				found = copy.deepcopy(dataset)
				units = found.find('Units')
				units[:] = [u for u in units if u.findtext('UnitID') == unit.findtext('UnitID')]
				datasets.append(found)
	if len(datasets):
		content.append(tidy(datasets, abcd))
	return response(BIOCASE, content)


def digir(request):
	"""the records of the destination resource that every "equals" of the search filter selects"""
	request = ET.fromstring(request)
	code = request.find('.//{%s}destination' % DIGIR).get('resource')
	tests = [(c.tag, (c.text or '').strip()) for e in request.iter('{%s}equals' % DIGIR) for c in e]
	content = ET.Element('content')
	for resource in DATA.find('digir'):
		if resource.findtext('code') == code:
			for record in resource.findall('record'):
				if all((record.findtext(tag) or '').strip() == value for tag, value in tests):
					content.append(tidy(record))
	return response(DIGIR, content)


def metadata():
	"""each resource's name, code and contacts"""
	content = ET.Element('content')
	provider = ET.SubElement(ET.SubElement(content, 'metadata'), 'provider')
	for resource in DATA.find('digir'):
		resource = copy.deepcopy(resource)
		for record in resource.findall('record'):
			resource.remove(record)
		provider.append(resource)
	return response(DIGIR, tidy(content))


class Handler(BaseHTTPRequestHandler):

	def do_POST(self):
		body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
		form = parse_qs(body, keep_blank_values=True)
		try:
			if 'request' in form:
				answer = digir(form['request'][0])
			elif form.get('query', [''])[0].strip():
				answer = biocase(form['query'][0])
			elif 'query' in form:
				answer = metadata()
			else:
				self.send_error(400, 'no query or request')
				return
		except (ET.ParseError, AttributeError) as e:
			self.send_error(400, str(e))
			return
		self.send_response(200)
		self.send_header('Content-Type', 'text/xml; charset=UTF-8')
		self.send_header('Content-Length', str(len(answer)))
		self.end_headers()
		self.wfile.write(answer)


if __name__ == '__main__':
	ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
